/*
 * Runs the modal menus over the game: title prompts and message boxes report through the static
 * status and choice, while handleAction opens an in-game page whose levels sit in the parallel
 * arrays kinds, cursors, tops and args indexed by depth. update is meant to run once per game tick
 * before paint. It gives priority to a timed box, then an open box, then a closing page, and only
 * then to the top level. Confirm on a level goes through choose or chooseOption, which push a
 * deeper level, show a message, or ask a question. A yes passes the action code to perform, which
 * changes GameScreen's static state and usually pops back with backTo. paint draws every level
 * from 0 up to depth and then the box on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The title's prompt and message boxes, and the pages handleAction opens over the world. A page is
 * a stack of views (a list with a cursor, a grid, a text), each level with its cursor, scroll and
 * argument; over it one message or question box, whose yes runs an action code. Cancel goes back
 * one level and closes the page from its first level.
 */
public final class MenuScreen {

    // The views a level can show.
    private static final int V_TABS = 0;
    private static final int V_STATUS = 1;
    private static final int V_BAG = 2;
    /** The five equipped rows, then the usable carried rows. */
    private static final int V_EQUIP = 3;
    /** The skill tree, 9 columns by 4 rows. */
    private static final int V_SKILLS = 4;
    private static final int V_SYSTEM = 5;
    /** A popup of labels; its argument is one of the O_ sets. */
    private static final int V_OPTIONS = 6;
    /** The piece a gem goes into: the rows of V_EQUIP. */
    private static final int V_PIECES = 7;
    /** GameScreen's dialog text under textTitle. */
    private static final int V_TEXT = 8;
    private static final int V_VOLUME = 9;
    private static final int V_MARKET = 10;
    /** Argument 0 the pieces of the black market, 1 its gems. */
    private static final int V_MARKET_LIST = 11;
    private static final int V_SHOP = 12;
    private static final int V_BUY = 13;
    private static final int V_SELL_ITEMS = 14;
    private static final int V_SELL_PIECES = 15;
    private static final int V_COUPONS = 16;
    /** The blacksmith's text with yes (cursor 0) and no (1). */
    private static final int V_FORGE = 17;
    private static final int V_RECOVERY = 18;
    private static final int V_PAUSE = 19;
    private static final int V_MAPS = 20;

    // The label sets of V_OPTIONS.
    private static final int O_POTION = 0;
    private static final int O_GEM = 1;
    private static final int O_COUPON = 2;
    private static final int O_ITEM_KEY = 3;
    private static final int O_CARRIED = 4;
    private static final int O_EMPTY = 5;
    private static final int O_EQUIPPED = 6;
    private static final int O_SKILL = 7;
    private static final int O_SKILL_KEY = 8;
    private static final int O_SELL = 9;

    // The labels of the option sets, and what each entry does: OPTION_VERBS[set][entry], the last
    // verb of a set serving every later entry (the hotkeys).
    private static final int DO_USE = 0;
    private static final int DO_ITEM_KEYS = 1;
    private static final int DO_DROP_ITEM = 2;
    private static final int DO_INLAY = 3;
    private static final int DO_ITEM_KEY = 4;
    private static final int DO_EQUIP = 5;
    private static final int DO_DETAIL = 6;
    private static final int DO_SORT = 7;
    private static final int DO_DROP_PIECE = 8;
    private static final int DO_UNEQUIP = 9;
    private static final int DO_SELL = 10;
    private static final int DO_LEARN = 11;
    private static final int DO_SKILL_TEXT = 12;
    private static final int DO_SKILL_KEYS = 13;
    private static final int DO_SKILL_KEY = 14;
    private static final String[][] OPTION_LABELS = {GameConstants.itemActionLabels,
        GameConstants.craftLabels, {GameConstants.craftLabels[1]}, GameConstants.keyLabels,
        GameConstants.equipMenuLabels, GameConstants.sortLabels, GameConstants.detailUnequipLabels,
        GameConstants.skillActionLabels, GameConstants.hotkeyLabels, GameConstants.sellLabels};
    /**
     * One row per O_ set, in the same order as OPTION_LABELS; for example, O_CARRIED entry 2
     * reaches DO_SORT.
     */
    private static final int[][] OPTION_VERBS = {
        {DO_USE, DO_ITEM_KEYS, DO_DROP_ITEM}, {DO_INLAY, DO_DROP_ITEM}, {DO_DROP_ITEM}, {DO_ITEM_KEY},
        {DO_EQUIP, DO_DETAIL, DO_SORT, DO_DROP_PIECE}, {DO_SORT}, {DO_DETAIL, DO_UNEQUIP},
        {DO_LEARN, DO_SKILL_TEXT, DO_SKILL_KEYS}, {DO_SKILL_KEY}, {DO_SELL, DO_DETAIL}
    };

    // What a yes, or the end of a wait, does.
    private static final int A_POINT = 0;
    private static final int A_USE = 1;
    private static final int A_DROP_ITEM = 2;
    private static final int A_INLAY = 3;
    private static final int A_DROP_PIECE = 4;
    private static final int A_LEARN = 5;
    private static final int A_TITLE = 6;
    private static final int A_SAVE = 7;
    private static final int A_SELL_ITEM = 8;
    private static final int A_SELL_PIECE = 9;
    private static final int A_COUPON = 10;
    private static final int A_FORGE = 11;

    /**
     * In a question box any of these keys flips the answer between yes and no.
     */
    private static final int ARROWS = BaseScreen.MASK_UP | BaseScreen.MASK_DOWN
            | BaseScreen.MASK_LEFT | BaseScreen.MASK_RIGHT;
    /**
     * HIGHLIGHT fills the background of cursor rows; CHOSEN colours the selected yes or no label.
     */
    private static final int HIGHLIGHT = 0xA08048;
    private static final int CHOSEN = 0xA02020;
    /**
     * FORGE_COST is taken when the player says yes on V_FORGE, before the wait, and INLAY_COST is
     * taken when A_INLAY runs. COUPON is the item id that coupons() counts and exchange removes.
     */
    private static final int FORGE_COST = 30000;
    private static final int INLAY_COST = 1000;
    private static final int COUPON = 52;

    /**
     * Static, so the title code can read them through getStatus and getChoice; updateBox sets
     * status to 0 and fixes choice when the box is answered.
     */
    private static int status = 0;
    private static int choice = 0;

    /** The open page, or -1 while only the title's boxes are used. */
    byte page = -1;
    /**
     * One slot per stack level. The pushes in choose and chooseOption reach at most index 3 (for
     * example tabs, bag, options, hotkey options).
     */
    private final int[] kinds = new int[6];
    private final int[] cursors = new int[6];
    private final int[] tops = new int[6];
    private final int[] args = new int[6];
    /**
     * The index of the top level. It is -1 only inside handleAction, until its push lands at 0.
     */
    private int depth;
    /** The text of the open box, or null. */
    String boxText;
    /**
     * boxText is wrapped once, when the box opens, so paintBox does not wrap it again every frame.
     */
    private String[] boxLines;
    private boolean boxAsk;
    /**
     * -1 for plain messages and title boxes; perform's default case ignores it.
     */
    private int boxAction;
    private int boxArg;
    /** Updates the box stays up before boxAction runs by itself. */
    private int waitTicks;
    /** The page closes once the keys that closed it are up, so they do not act in play. */
    private boolean closing;
    /** The bag slot, the equipment row (0-4 equipped, 5 on carried) and the skill cell chosen. */
    private int item;
    private int piece;
    private int cell;
    /**
     * How many V_BUY buys. It is reset to 1 whenever a shop entry is pushed, and left and right
     * keep it between 1 and Inventory.STACK.
     */
    int quantity = 1;
    /**
     * The heading of the V_TEXT level, set by openText just before it pushes that level.
     */
    private String textTitle;

    /** The pages reach the game through GameScreen's static state. */
    public MenuScreen(GameScreen screen) {
    }

    /** 0 once the prompt or message is answered. */
    public static int getStatus() {
        return status;
    }

    /** The answer: 0 yes, 1 no, 2 back. */
    public static int getChoice() {
        return choice;
    }

    /**
     * page -1 marks a title box, so update returns true on the update the box closes, and
     * updateBox runs no action for it. status stays 1 until the answer.
     */
    public void showPrompt(String text, String question) {
        page = -1;
        openBox(question + "|" + text, true, -1, 0);
        status = 1;
    }

    public void showMessage(String text) {
        page = -1;
        openBox(text, false, -1, 0);
        status = 1;
    }

    /**
     * Clears any stack, box, wait or closing state, and sets depth to -1 so push puts the root
     * view at level 0. Ids 0, 14, 8, 11, 13 and 21 choose their own root view and any other id
     * opens V_SHOP; for example, id 16 gives V_SHOP with the alternate labels. chooseSystem also
     * calls this to swap the game menu for the market, which drops the tab levels.
     */
    public void handleAction(byte id) {
        page = id;
        depth = -1;
        closing = false;
        boxText = null;
        waitTicks = 0;
        push(id == 0 ? V_TABS : id == 14 ? V_MARKET : id == 8 ? V_RECOVERY : id == 11 ? V_FORGE
                : id == 13 ? V_PAUSE : id == 21 ? V_MAPS : V_SHOP, 0);
    }

    /** Runs one update of what is open; true when the player leaves it. */
    public boolean update() {
        // While a hold box counts down, keys are ignored. On the last tick boxText is cleared
        // before perform runs, so a box that perform opens with say is not wiped straight away.
        if (waitTicks > 0) {
            if (--waitTicks == 0) {
                boxText = null;
                perform(boxAction, boxArg);
            }
            return false;
        }
        // An open box takes all input away from the page. For a title box (page < 0) this reports
        // leaving on the update the box is answered.
        if (boxText != null) {
            updateBox();
            return page < 0 && boxText == null;
        }
        // Nothing is open and no box is up, so the caller is told the menu is done.
        if (page < 0) {
            return true;
        }
        // Returns false on every update while fire or a soft key is still down. Only then does it
        // drop the page.
        if (closing) {
            if (BaseScreen.isKeyHeld(BaseScreen.MASK_FIRE | BaseScreen.MASK_LEFT_SOFT
                    | BaseScreen.MASK_RIGHT_SOFT)) {
                return false;
            }
            page = -1;
            return true;
        }
        updatePage();
        return false;
    }

    private void updateBox() {
        // Left, right, up or down flip choice between 0 and 1, but only in questions. Confirm or
        // cancel closes the box. Yes needs confirm with choice 0, and cancel on a question sets
        // choice 2; message boxes keep the 0 that openBox set. Actions run only for page boxes, so
        // a title prompt gives its answer only through getChoice.
        if (boxAsk && BaseScreen.isKeyPressed(ARROWS)) {
            choice = 1 - choice;
        } else if (BaseScreen.isConfirmPressed() || BaseScreen.isCancelPressed()) {
            boolean yes = boxAsk && choice == 0 && BaseScreen.isConfirmPressed();
            if (boxAsk && !BaseScreen.isConfirmPressed()) {
                choice = 2;
            }
            boxText = null;
            status = 0;
            if (yes && page >= 0) {
                perform(boxAction, boxArg);
            }
        }
    }

    private void updatePage() {
        // The dialog scroll and the volume adjustment run before the key checks. That keeps them
        // going on the same update that cancel or confirm acts. Cancel is tested before confirm,
        // so it wins when both are pressed.
        int kind = kinds[depth];
        int c = cursors[depth];
        if (kind == V_TEXT || kind == V_FORGE) {
            GameScreen.updateDialogScroll();
        } else if (kind == V_VOLUME) {
            GameScreen.adjustVolume();
        }
        if (BaseScreen.isCancelPressed()) {
            back();
            return;
        }
        if (BaseScreen.isConfirmPressed()) {
            choose(kind, c);
            return;
        }
        // If up and down are both pressed, up wins; left wins over right in the same way.
        int dy = BaseScreen.isKeyPressed(BaseScreen.MASK_UP) ? -1
                : BaseScreen.isKeyPressed(BaseScreen.MASK_DOWN) ? 1 : 0;
        int dx = BaseScreen.isKeyPressed(BaseScreen.MASK_LEFT) ? -1
                : BaseScreen.isKeyPressed(BaseScreen.MASK_RIGHT) ? 1 : 0;
        int n = count(kind, args[depth]);
        // On the tab bar, down enters the current tab just as confirm does. Left and right move
        // across the tabs with wrap-around, and up does nothing.
        if (kind == V_TABS) {
            if (dy > 0) {
                choose(kind, c);
            } else {
                cursors[depth] = wrap(c + dx, GameConstants.statusLabels.length);
            }
        } else if (kind == V_SKILLS) {
            // The grid is 9 by 4, so a row step is 9. From cell 3, up gives -6, which wraps to 30
            // (the same column on the last row). From cell 8, right gives 9, the start of the next
            // row.
            cursors[depth] = wrap(c + dx + dy * 9, 36);
        } else if (kind == V_FORGE) {
            cursors[depth] = wrap(c + dx, 2);
        } else if (kind == V_BUY && dx != 0) {
            // Left and right change the amount on V_BUY. When neither is pressed, the last branch
            // still moves the cursor with up and down.
            quantity = Math.max(1, Math.min(Inventory.STACK, quantity + dx));
        } else if (n > 0) {
            // Views with no rows (count 0) keep their cursor; wrap would divide by zero for them.
            cursors[depth] = wrap(c + dy, n);
        }
    }

    /**
     * Java's % keeps the sign of value, so n is added back in. For example, wrap(-1, 4) gives (-1
     * + 4) % 4 = 3.
     */
    private static int wrap(int value, int n) {
        return (value % n + n) % n;
    }

    /**
     * Every new level starts with its cursor and scroll at its first row. A forge level also loads
     * its intro into GameScreen's dialog, at the width inside the frame border.
     */
    private void push(int kind, int arg) {
        depth++;
        kinds[depth] = kind;
        args[depth] = arg;
        cursors[depth] = 0;
        tops[depth] = 0;
        if (kind == V_FORGE) {
            GameScreen.setDialog(GameConstants.craftIntroTexts[0], Config.screenWidth - 2 * EDGE);
        }
    }

    /**
     * Cancel on the root level only marks the page as closing; update finishes closing it once the
     * keys are up.
     */
    private void back() {
        if (depth == 0) {
            closing = true;
        } else {
            depth--;
        }
    }

    /**
     * Pops levels until kind is on top or level 0 is reached. After an action this returns to the
     * list where it began and drops the option popups above it; if kind is not on the stack, it
     * stops at level 0.
     */
    private void backTo(int kind) {
        while (depth > 0 && kinds[depth] != kind) {
            depth--;
        }
    }

    /**
     * choice is reset so that every question starts on yes.
     */
    private void openBox(String text, boolean ask, int action, int arg) {
        boxText = text;
        boxLines = wrapText(text, Config.screenWidth - 16);
        boxAsk = ask;
        boxAction = action;
        boxArg = arg;
        choice = 0;
    }

    private void say(String text) {
        openBox(text, false, -1, 0);
    }

    private void ask(String text, int action, int arg) {
        openBox(text, true, action, arg);
    }

    /** Shows text for ticks updates, then runs action. */
    private void hold(String text, int ticks, int action) {
        // Because update counts waitTicks down before it looks at any key, a hold box cannot be
        // dismissed early.
        openBox(text, false, action, 0);
        waitTicks = ticks;
    }

    /**
     * The body goes into GameScreen's dialog, which the V_TEXT level draws and scrolls, at the
     * width inside the frame border.
     */
    private void openText(String title, String body) {
        textTitle = title;
        GameScreen.setDialog(body, Config.screenWidth - 2 * EDGE);
        push(V_TEXT, 0);
    }

    /** Lines of text at most width wide, leaving the lines the game is scrolling untouched. */
    private static String[] wrapText(String text, int width) {
        String[] kept = Controller.messageLines;
        String[] lines = Controller.showPopup(text, null, width);
        Controller.messageLines = kept;
        return lines;
    }

    // --- Choosing ---

    private void choose(int kind, int i) {
        switch (kind) {
            case V_TABS:
                // Maps a tab index to the view pushed for it. Tabs 4 and 5 (the map and story that
                // paintTabs draws) hold -1, so entering them pushes nothing.
                int[] content = {V_STATUS, V_BAG, V_EQUIP, V_SKILLS, -1, -1, V_SYSTEM};
                if (content[i] >= 0) {
                    push(content[i], 0);
                }
                break;
            case V_STATUS:
                // i is the status row from 0 to 3. It travels as A_POINT's argument and picks the
                // base stat that perform raises.
                if (GameScreen.statPoints > 0) {
                    ask(GameConstants.confirmTexts[1], A_POINT, i);
                }
                break;
            case V_BAG:
                // An empty slot (-1) opens nothing. Item types 0 and 1 get the potion options,
                // type 13 the coupon option, and any other type the gem options.
                int id = GameScreen.bag.itemAt(i);
                if (id >= 0) {
                    item = i;
                    int type = Config.itemType(id);
                    push(V_OPTIONS, type <= 1 ? O_POTION : type == 13 ? O_COUPON : O_GEM);
                }
                break;
            case V_EQUIP:
                // Rows 0-4 are equipped. An occupied row gets the equipped or carried options, an
                // empty carried row gets only sorting, and an empty equipped row opens nothing.
                piece = i;
                if (row(i)[0] >= 0) {
                    push(V_OPTIONS, i < 5 ? O_EQUIPPED : O_CARRIED);
                } else if (i >= 5) {
                    push(V_OPTIONS, O_EMPTY);
                }
                break;
            case V_PIECES:
                // Reached from a gem's inlay option, so item still holds that gem's bag slot. Only
                // a piece with a free socket leads to the cost question.
                piece = i;
                if (row(i)[0] >= 0) {
                    if (freeSocket(row(i)) < 0) {
                        say(GameConstants.craftResultTexts[2]);
                    } else {
                        ask(GameConstants.craftMessages[5], A_INLAY, 0);
                    }
                }
                break;
            case V_SKILLS:
                // Cells whose value is below 0 are gaps in the grid and open nothing.
                if (GameConstants.skillTreeCells[i] >= 0) {
                    cell = i;
                    push(V_OPTIONS, O_SKILL);
                }
                break;
            case V_SYSTEM:
                chooseSystem(i);
                break;
            case V_OPTIONS:
                chooseOption(args[depth], i);
                break;
            case V_MARKET:
                // The first two market entries open the piece list (argument 0) or the gem list
                // (argument 1). Every later entry starts a purchase with i - 2.
                if (i < 2) {
                    push(V_MARKET_LIST, i);
                } else {
                    SmsPurchase.startPurchase(i - 2);
                }
                break;
            case V_MARKET_LIST:
                SmsPurchase.startPurchase(args[depth] == 0 ? 9 + i : 14 + i);
                break;
            case V_SHOP:
                // On page 16, entry 1 opens piece selling instead of item selling; for example, i
                // = 1 gives index 2, which is V_SELL_PIECES. On other pages i indexes the table
                // directly. quantity restarts at 1 for each visit.
                int action = page == 16 && i == 1 ? 2 : i;
                push(new int[]{V_BUY, V_SELL_ITEMS, V_SELL_PIECES, V_COUPONS, V_FORGE}[action], 0);
                quantity = 1;
                break;
            case V_BUY:
                buy(GameConstants.shopItemIds[i]);
                break;
            case V_SELL_ITEMS:
                // The price asked comes from itemData[id * 3 + 2], the same value drawRow shows in
                // the sell list.
                int sold = GameScreen.bag.itemAt(i);
                if (sold >= 0) {
                    item = i;
                    ask(GameConstants.shopPriceTexts[4] + Config.itemData[sold * 3 + 2]
                            + GameConstants.shopPriceTexts[5], A_SELL_ITEM, 0);
                }
                break;
            case V_SELL_PIECES:
                // The sell list shows only carried rows, so 5 + i makes row() read equipBag[i].
                piece = 5 + i;
                if (row(piece)[0] >= 0) {
                    push(V_OPTIONS, O_SELL);
                }
                break;
            case V_COUPONS:
                ask(GameConstants.shopPriceTexts[7] + couponCost(i) + GameConstants.shopPriceTexts[8],
                        A_COUPON, i);
                break;
            case V_FORGE:
                // Entry 1 is no. For yes the gold is taken at once, and forge runs when the
                // ten-update hold box ends.
                if (i == 1) {
                    back();
                } else if (GameScreen.gold < FORGE_COST) {
                    say(GameConstants.craftIntroTexts[4]);
                } else {
                    GameScreen.gold -= FORGE_COST;
                    hold(GameConstants.craftIntroTexts[1], 10, A_FORGE);
                }
                break;
            case V_RECOVERY:
                // Entry 0 calls syncHp; any other entry saves through a hold box.
                if (i == 0) {
                    GameScreen.syncHp();
                } else {
                    save();
                }
                break;
            case V_PAUSE:
                // Confirm on the pause box closes the whole page, not just one level.
                closing = true;
                break;
            case V_TEXT:
            case V_VOLUME:
                back();
                break;
            default:
                break;
        }
    }

    /**
     * Entry 0 swaps this page for the market page. Entry 1 starts purchase 7 unless bonusEnabled,
     * then shows a message until allDone, and after that saves. Entry 2 sets the volume, entry 3
     * shows the help text, and any other entry asks before going to the title.
     */
    private void chooseSystem(int i) {
        if (i == 0) {
            handleAction((byte) 14);
        } else if (i == 1) {
            if (!GameScreen.bonusEnabled) {
                SmsPurchase.startPurchase(7);
            } else if (!GameScreen.allDone()) {
                say(GameConstants.confirmTexts[4]);
            } else {
                save();
            }
        } else if (i == 2) {
            push(V_VOLUME, 0);
        } else if (i == 3) {
            openText(GameConstants.systemMenuLabels[3], GameScreen.HELP_TEXT);
        } else {
            ask(GameConstants.confirmTexts[0], A_TITLE, 0);
        }
    }

    /**
     * id and skill come from the slot and cell chosen earlier. Entries beyond a set's verbs reuse
     * its last verb; for example, O_SKILL_KEY entry 3 reaches the default case, which calls
     * setSkillSlot(3, skill), so i doubles as the hotkey number.
     */
    private void chooseOption(int set, int i) {
        int id = GameScreen.bag.itemAt(item);
        int skill = GameConstants.skillTreeCells[cell];
        switch (OPTION_VERBS[set][Math.min(i, OPTION_VERBS[set].length - 1)]) {
            case DO_USE:
                // Item type 0 shows the HP line and any other type the MP line, each as
                // current/max. Then comes the value at itemData[id * 3 + 1]; | joins the parts.
                boolean hp = Config.itemType(id) == 0;
                ask(GameConstants.craftMessages[0] + GameConstants.craftMessages[hp ? 1 : 3]
                        + (hp ? World.player.hp : GameScreen.mp) + "/"
                        + (hp ? World.player.maxHp : GameScreen.maxMp) + "|"
                        + GameConstants.craftMessages[2] + Config.itemData[id * 3 + 1]
                        + GameConstants.craftMessages[4], A_USE, 0);
                break;
            case DO_ITEM_KEYS:
                push(V_OPTIONS, O_ITEM_KEY);
                break;
            case DO_DROP_ITEM:
                ask(GameConstants.bagFullMessages[1], A_DROP_ITEM, 0);
                break;
            // The gem stays in its bag slot (item) until A_INLAY moves it into the piece.
            case DO_INLAY:
                push(V_PIECES, 0);
                break;
            case DO_ITEM_KEY:
                // i is the hotkey the item is bound to; after binding, the stack returns to the
                // bag list.
                GameScreen.setItemSlot(i, id);
                backTo(V_BAG);
                break;
            case DO_EQUIP:
                // Only O_CARRIED reaches this verb, so piece is at least 5 and piece - 5 is the
                // carried row.
                GameScreen.equipFromBag(piece - 5);
                backTo(V_EQUIP);
                break;
            case DO_DETAIL:
                // Works for equipped, carried and sell-list rows alike, because row() resolves
                // piece in each case.
                openText(GameConstants.detailLabels[0], details(row(piece)));
                break;
            case DO_SORT:
                GameScreen.sortEquipBag();
                backTo(V_EQUIP);
                break;
            case DO_DROP_PIECE:
                ask(GameConstants.bagFullMessages[1], A_DROP_PIECE, 0);
                break;
            case DO_UNEQUIP:
                // A false result leaves the piece equipped and shows bagFullMessages[0].
                if (!GameScreen.unequipToBag(piece)) {
                    say(GameConstants.bagFullMessages[0]);
                } else {
                    backTo(V_EQUIP);
                }
                break;
            case DO_SELL:
                ask(GameConstants.shopPriceTexts[4] + equipPrice(row(piece)[0])
                        + GameConstants.shopPriceTexts[5], A_SELL_PIECE, 0);
                break;
            case DO_LEARN:
                // The checks run in order: prerequisites, then the level cap of 9, then skill
                // points. The question is asked only when all three pass.
                if (!learnable(cell)) {
                    say(GameConstants.skillMessages[0]);
                } else if (GameConstants.skillLevels[skill] >= 9) {
                    say(GameConstants.skillMessages[2]);
                } else if (GameScreen.skillPoints <= 0) {
                    say(GameConstants.skillMessages[1]);
                } else {
                    ask(GameConstants.skillMessages[3], A_LEARN, 0);
                }
                break;
            case DO_SKILL_TEXT:
                openText(GameConstants.skillDescriptions[skill * 2],
                        GameConstants.skillDescriptions[skill * 2 + 1]);
                break;
            case DO_SKILL_KEYS:
                // Hotkeys are offered only for a skill whose skillStats[skill * 4] is 1 and that
                // has at least one level.
                if (GameConstants.skillStats[skill * 4] == 1 && GameConstants.skillLevels[skill] >= 1) {
                    push(V_OPTIONS, O_SKILL_KEY);
                } else {
                    say(GameConstants.skillMessages[4]);
                }
                break;
            default:
                GameScreen.setSkillSlot(i, skill);
                backTo(V_SKILLS);
                break;
        }
    }

    /**
     * Runs only after a yes on a page box or when a hold box ends. Every change to GameScreen's
     * stats is followed by recalcStats so the derived values follow.
     */
    private void perform(int action, int arg) {
        Inventory bag = GameScreen.bag;
        switch (action) {
            case A_POINT:
                // The argument is the status row: 0 strength, 1 defense, 2 agility, and any other
                // value technique.
                if (arg == 0) {
                    GameScreen.baseStrength++;
                } else if (arg == 1) {
                    GameScreen.baseDefense++;
                } else if (arg == 2) {
                    GameScreen.baseAgility++;
                } else {
                    GameScreen.baseTechnique++;
                }
                GameScreen.statPoints--;
                GameScreen.recalcStats();
                break;
            case A_USE:
                GameScreen.useItem(item);
                backTo(V_BAG);
                break;
            case A_DROP_ITEM:
                // The count is read once. removeAt keeps the slot in place until its last item
                // goes and only then closes up the slots behind it, so each call takes from the
                // same stack.
                for (int n = bag.countAt(item); n > 0; n--) {
                    bag.removeAt(item);
                }
                GameScreen.refreshItemSlots();
                backTo(V_BAG);
                break;
            case A_INLAY:
                // Gold is checked when the player says yes, not when the piece is chosen. choose
                // has already checked freeSocket, so the index written is at least 1.
                if (GameScreen.gold < INLAY_COST) {
                    say(GameConstants.craftResultTexts[4]);
                    break;
                }
                GameScreen.gold -= INLAY_COST;
                int[] target = row(piece);
                target[1 + freeSocket(target)] = bag.itemAt(item);
                bag.removeAt(item);
                GameScreen.recalcStats();
                backTo(V_BAG);
                say(GameConstants.craftResultTexts[3]);
                break;
            case A_DROP_PIECE:
                clear(row(piece));
                backTo(V_EQUIP);
                break;
            case A_LEARN:
                GameConstants.skillLevels[GameConstants.skillTreeCells[cell]]++;
                GameScreen.skillPoints--;
                GameScreen.recalcStats();
                backTo(V_SKILLS);
                break;
            case A_TITLE:
                // setState gets 2, and the page is marked closing so it drops once the keys are
                // up.
                GameScreen.setState((byte) 2);
                closing = true;
                break;
            case A_SAVE:
                GameScreen.saveGame();
                GameScreen.saveOptions();
                say(GameConstants.confirmTexts[3]);
                break;
            case A_SELL_ITEM:
                // The price is read before removeAt. Removing the last item closes up the slot,
                // and itemAt(item) would then return the item that moved into it.
                GameScreen.gold += Config.itemData[bag.itemAt(item) * 3 + 2];
                bag.removeAt(item);
                GameScreen.refreshItemSlots();
                break;
            case A_SELL_PIECE:
                // As with items, the price is read from the row before clear empties it.
                GameScreen.gold += equipPrice(row(piece)[0]);
                clear(row(piece));
                backTo(V_SELL_PIECES);
                break;
            case A_COUPON:
                exchange(arg);
                break;
            case A_FORGE:
                forge();
                break;
            default:
                break;
        }
    }

    /**
     * With one tick of wait the saving text is drawn at least once before A_SAVE runs the save,
     * then a done message follows.
     */
    private void save() {
        hold(GameConstants.confirmTexts[2], 1, A_SAVE);
    }

    /**
     * The full price × quantity must be affordable before anything is bought. Items are then added
     * one at a time until the bag refuses, and only those are paid for. For example: price 50,
     * quantity 5, room for 3 gives 3 items, costs 150 gold, and shows shopPriceTexts[1].
     */
    private void buy(int id) {
        int price = Config.itemData[id * 3];
        if (GameScreen.gold < price * quantity) {
            say(GameConstants.shopPriceTexts[0]);
            return;
        }
        int bought = 0;
        while (bought < quantity && GameScreen.bag.addItem(id)) {
            bought++;
        }
        GameScreen.gold -= price * bought;
        GameScreen.refreshItemSlots();
        if (bought < quantity) {
            say(GameConstants.shopPriceTexts[1]);
        }
    }

    /**
     * Entries below couponEquipIds.length are pieces costing 4; later entries are gems costing 2.
     * Coupons are taken only after the reward is added. For example, with a stack of 5 coupons a
     * gem entry adds the gem, then two removeAt calls leave 3.
     */
    private void exchange(int entry) {
        int cost = couponCost(entry);
        boolean isPiece = entry < GameConstants.couponEquipIds.length;
        if (coupons() < cost) {
            say(GameConstants.shopPriceTexts[6]);
        } else if (isPiece && !GameScreen.addEquipment(GameConstants.couponEquipIds[entry])) {
            say(GameConstants.bagFullMessages[0]);
        } else if (!isPiece && !GameScreen.bag.addItem(couponGem(entry))) {
            say(GameConstants.shopPriceTexts[9]);
        } else {
            for (int n = 0; n < cost; n++) {
                GameScreen.bag.removeAt(GameScreen.bag.indexOf(COUPON));
            }
            GameScreen.refreshItemSlots();
        }
    }

    private void forge() {
        // The id is always 2 more than a multiple of 3, which is the rank drawPiece paints in
        // magenta; for example, a random value of 4 gives id 14. If no carried row is free, the
        // piece is spawned at the player's position and a second line is added. The game is saved
        // either way.
        int id = Controller.randomInt(0, Config.equipNames.length / 3) * 3 + 2;
        String text = GameConstants.craftIntroTexts[2] + Config.equipNames[id];
        if (!GameScreen.addEquipment(id)) {
            World.spawn(-1, -1, -7, id, 0, 0, 0, World.player.posX, World.player.posY);
            text = text + "|" + GameConstants.craftIntroTexts[5];
        }
        GameScreen.saveGame();
        GameScreen.saveOptions();
        say(text);
    }

    // --- Rules and tables ---

    /** What a shop pays for a piece of equipment. */
    static int equipPrice(int id) {
        short[] d = Config.equipData;
        int b = id * 9;
        return 50 * (d[b + 1] + d[b + 2] + d[b + 3] + d[b + 4] + d[b + 5] + d[b + 6] / 10
                + d[b + 7] / 10 + 1) * (id % 3 + 1);
    }

    /** Equipment row p: 0-4 the equipped slots, 5 on the carried rows. */
    private static int[] row(int p) {
        return p < 5 ? GameScreen.equipped[p] : GameScreen.equipBag[p - 5];
    }

    /**
     * -1 everywhere marks an empty row: no piece in slot 0 and no gems.
     */
    private static void clear(int[] r) {
        for (int k = 0; k < r.length; k++) {
            r[k] = -1;
        }
    }

    /**
     * The socket count is equipData[id * 9 + 8] and sockets sit at r[1] onward. The result is the
     * socket index, or -1 when every socket is filled. r[0] must be a piece id, not -1.
     */
    private static int freeSocket(int[] r) {
        for (int k = 0; k < Config.equipData[r[0] * 9 + 8]; k++) {
            if (r[1 + k] == -1) {
                return k;
            }
        }
        return -1;
    }

    /** A cell can be learned once every cell listed for it has a level. */
    private static boolean learnable(int p) {
        byte[] needs = GameConstants.cellRequirements[p];
        for (int k = 0; k < needs.length; k++) {
            if (GameConstants.skillLevels[GameConstants.skillTreeCells[needs[k]]] < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stacks stop at Inventory.STACK, so coupons can fill several slots; every slot within the
     * bag's capacity is summed.
     */
    private static int coupons() {
        int n = 0;
        for (int i = 0; i < GameScreen.bag.getCapacity(); i++) {
            if (GameScreen.bag.itemAt(i) == COUPON) {
                n += GameScreen.bag.countAt(i);
            }
        }
        return n;
    }

    private static int couponCost(int entry) {
        return entry < GameConstants.couponEquipIds.length ? 4 : 2;
    }

    /**
     * Gem entries come after the pieces; with 3 pieces, entry 4 reads couponGemIds[1].
     */
    private static int couponGem(int entry) {
        return GameConstants.couponGemIds[entry - GameConstants.couponEquipIds.length];
    }

    /** The piece's name, its nonzero stats and its sockets. */
    private static String details(int[] r) {
        int id = r[0];
        String[] names = {GameConstants.statLabels[0], GameConstants.statLabels[1],
            GameConstants.statLabels[2], GameConstants.statLabels[3], GameConstants.statLabels[4],
            GameConstants.craftMessages[1], GameConstants.craftMessages[3]};
        StringBuffer b = new StringBuffer(Config.equipNames[id]);
        for (int k = 0; k < names.length; k++) {
            int value = Config.equipData[id * 9 + 1 + k];
            if (value != 0) {
                b.append('|').append(names[k]).append(" +").append(value);
            }
        }
        for (int k = 0; k < Config.equipData[id * 9 + 8]; k++) {
            b.append('|').append(k + 1).append(": ")
                    .append(r[1 + k] == -1 ? "-" : Config.itemTexts[r[1 + k] * 2]);
        }
        return b.toString();
    }

    /**
     * Views whose rows are drawn by drawRow, or that have no list, return null.
     */
    private String[] labels(int kind, int arg) {
        switch (kind) {
            case V_SYSTEM:
                return GameConstants.systemMenuLabels;
            case V_MARKET:
                return GameConstants.shopNames;
            case V_SHOP:
                return page == 16 ? GameConstants.shopMenuLabels : GameConstants.shopActions;
            case V_RECOVERY:
                return GameConstants.medicalLabels;
            case V_OPTIONS:
                return OPTION_LABELS[arg];
            default:
                return null;
        }
    }

    /** The rows a list view has; 0 for views without a list cursor. */
    private int count(int kind, int arg) {
        switch (kind) {
            case V_STATUS:
                return 4;
            case V_BAG:
            case V_SELL_ITEMS:
                return GameScreen.bag.getCapacity();
            case V_EQUIP:
            case V_PIECES:
                return 5 + GameConstants.equipBagSize;
            case V_SELL_PIECES:
                return GameConstants.equipBagSize;
            case V_MARKET_LIST:
                return arg == 0 ? GameConstants.marketEquipIds.length : GameConstants.marketGemIds.length;
            case V_BUY:
                return GameConstants.shopItemIds.length;
            case V_COUPONS:
                return GameConstants.couponEquipIds.length + GameConstants.couponGemIds.length;
            default:
                String[] l = labels(kind, arg);
                return l == null ? 0 : l.length;
        }
    }

    // --- Drawing ---

    /** The width of the frame's border, inside which the pages draw. */
    private static final int EDGE = 8;

    private static int lineHeight() {
        return Controller.fontHeight + Controller.lineGap;
    }

    /** The bottom of a full box: the soft keys stay visible below it. */
    private static int bottom() {
        return Config.screenHeight - 20;
    }

    /**
     * Every text and frame helper resets the clip first, so a clip left by an earlier call
     * (paintMap sets one) does not cut off later drawing.
     */
    private static void fullClip(Graphics g) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
    }

    private static void text(Graphics g, String s, int x, int y, int anchor) {
        fullClip(g);
        BaseScreen.drawText(g, s, x, y, anchor, false);
    }

    /** A box; narrow ones, which drawTiledFrame leaves without a border, get a thin one. */
    private static void frame(Graphics g, int x, int y, int w, int h) {
        GameScreen.drawTiledFrame(g, x, y, w, h);
        fullClip(g);
        if (w < Config.screenWidth - 5) {
            g.setColor(BaseScreen.TEXT_COLOR);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** The full box with title centred at its top; returns the y below the title. */
    private static int fullBox(Graphics g, String title) {
        frame(g, 0, 0, Config.screenWidth, bottom());
        if (title != null) {
            text(g, title, Config.screenWidth >> 1, EDGE, Graphics.HCENTER | Graphics.TOP);
        }
        return EDGE + 4 + lineHeight();
    }

    /**
     * Levels are drawn from 0 upward so each popup covers the lists under it, and the box is drawn
     * last. When page is -1 only a title box can appear.
     */
    public void paint(Graphics g) {
        g.setFont(Controller.font);
        fullClip(g);
        for (int d = 0; page >= 0 && d <= depth; d++) {
            paintView(g, d);
        }
        if (boxText != null) {
            paintBox(g);
        }
        fullClip(g);
    }

    private void paintView(Graphics g, int d) {
        int lh = lineHeight();
        int w = Config.screenWidth;
        int inner = w - 2 * EDGE;
        switch (kinds[d]) {
            case V_TABS:
                paintTabs(g);
                break;
            case V_OPTIONS:
                paintOptions(g, d);
                break;
            case V_TEXT:
                int start = fullBox(g, textTitle);
                // The dialog fills the box from below the title down to the inner bottom edge.
                GameScreen.drawDialog(g, EDGE, start, inner, bottom() - EDGE - start);
                break;
            case V_VOLUME:
                int y = (Config.screenHeight >> 1) - 40;
                frame(g, 0, y, w, 70);
                text(g, GameConstants.systemMenuLabels[2], w >> 1, y + EDGE, Graphics.HCENTER | Graphics.TOP);
                GameScreen.drawVolumeBar(g, w >> 1, y + 50);
                break;
            case V_FORGE:
                int top = fullBox(g, GameConstants.craftIntroTexts[3]);
                // lh + 4 pixels are left under the dialog for the yes and no row.
                GameScreen.drawDialog(g, EDGE, top, inner, bottom() - EDGE - top - lh - 4);
                paintYesNo(g, w >> 1, bottom() - EDGE - lh, cursors[d]);
                break;
            case V_RECOVERY:
            case V_PAUSE:
            case V_MAPS:
                paintSmall(g, d);
                break;
            case V_PIECES:
            case V_MARKET:
            case V_MARKET_LIST:
            case V_SHOP:
            case V_BUY:
            case V_SELL_ITEMS:
            case V_SELL_PIECES:
            case V_COUPONS:
                paintListPage(g, d);
                break;
            default:
                // The contents of the game menu's tabs, which paintTabs draws.
                break;
        }
    }

    /**
     * The height holds the lines, plus one row for yes and no in a question, plus the borders; the
     * box is centred vertically. For example, 3 lines of 16 in a question give 16 × 4 + 16 + 2 =
     * 82.
     */
    private void paintBox(Graphics g) {
        int lh = lineHeight();
        int n = boxLines.length;
        int h = lh * (n + (boxAsk ? 1 : 0)) + 2 * EDGE + 2;
        int y = (Config.screenHeight - h) >> 1;
        int center = Config.screenWidth >> 1;
        frame(g, 0, y, Config.screenWidth, h);
        for (int i = 0; i < n; i++) {
            text(g, boxLines[i], center, y + EDGE + 1 + i * lh, Graphics.HCENTER | Graphics.TOP);
        }
        if (boxAsk) {
            paintYesNo(g, center, y + EDGE + 1 + n * lh, choice);
        }
    }

    /**
     * commonButtons[4] and [5] are drawn 30 pixels left and right of center, and the one at index
     * chosen gets CHOSEN.
     */
    private static void paintYesNo(Graphics g, int center, int y, int chosen) {
        for (int i = 0; i < 2; i++) {
            fullClip(g);
            g.setColor(i == chosen ? CHOSEN : BaseScreen.TEXT_COLOR);
            BaseScreen.drawText(g, GameConstants.commonButtons[4 + i], center + (i == 0 ? -30 : 30), y,
                    Graphics.HCENTER | Graphics.TOP, true);
        }
    }

    /** The game menu: the tab bar and the current tab's contents, with its cursor once entered. */
    private void paintTabs(Graphics g) {
        int lh = lineHeight();
        int w = Config.screenWidth;
        int inner = w - 2 * EDGE;
        int top = fullBox(g, null);
        int n = GameConstants.statusLabels.length;
        // The tab bar splits the inner width evenly, and any remainder is left on the right.
        int cw = inner / n;
        for (int t = 0; t < n; t++) {
            if (t == cursors[0]) {
                g.setColor(HIGHLIGHT);
                g.fillRect(EDGE + t * cw, EDGE, cw, lh);
            }
            text(g, GameConstants.statusLabels[t], EDGE + t * cw + cw / 2, EDGE + 1, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(BaseScreen.TEXT_COLOR);
        g.drawLine(EDGE, top - 3, w - EDGE - 1, top - 3);
        // At depth 0 the tab's contents are a preview, drawn with no cursor (d and c are -1); once
        // the tab is entered, level 1's cursor is used.
        int d = depth > 0 ? 1 : -1;
        int c = depth > 0 ? cursors[1] : -1;
        int rows = (bottom() - EDGE - top) / lh;
        switch (cursors[0]) {
            case 0:
                paintStatus(g, top, c);
                break;
            case 1:
                // The bag list takes one row less, which leaves the bottom line for the
                // description of the item under the cursor. itemAt(-1) returns -1, so the preview
                // shows no description.
                drawList(g, V_BAG, 0, d, EDGE, top, inner, rows - 1);
                int id = GameScreen.bag.itemAt(c);
                if (id >= 0) {
                    text(g, Config.itemTexts[id * 2 + 1], EDGE + 4, bottom() - EDGE - lh, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 2:
                drawList(g, V_EQUIP, 0, d, EDGE, top, inner, rows);
                break;
            case 3:
                paintSkills(g, top, c);
                break;
            case 4:
                paintMap(g, top);
                break;
            case 5:
                // storyProgress is clamped to a valid title/text pair; with 10 story strings, k is
                // at most 4.
                int k = Math.max(0, Math.min(BaseScreen.storyProgress, GameConstants.storyTexts.length / 2 - 1));
                text(g, GameConstants.storyTexts[2 * k], w >> 1, top, Graphics.HCENTER | Graphics.TOP);
                String[] lines = wrapText(GameConstants.storyTexts[2 * k + 1], inner - 8);
                for (int i = 0; i < lines.length; i++) {
                    text(g, lines[i], EDGE + 4, top + (i + 1) * lh + 4, Graphics.LEFT | Graphics.TOP);
                }
                break;
            default:
                drawList(g, V_SYSTEM, 0, d, EDGE, top, inner, rows);
                break;
        }
    }

    /**
     * The left column shows the derived stats, three of them with %. The right column shows base
     * stats and points, and only its row c is highlighted. c stays within 0 to 3, so the points
     * row is never highlighted; the tip image marks that row while points remain.
     */
    private static void paintStatus(Graphics g, int top, int c) {
        int lh = lineHeight();
        int x = EDGE + 4;
        int y = top + 2;
        GameScreen.drawLetters(g, x, y, "LV");
        GameScreen.drawSymbols(g, x + 20, y, String.valueOf(GameScreen.level), 1, 0);
        paintGauge(g, "HP", x, y + 14, World.player.hp, World.player.maxHp, 2);
        paintGauge(g, "MP", x, y + 28, GameScreen.mp, GameScreen.maxMp, 1);
        paintGauge(g, "EXP", x, y + 42, GameScreen.experience, GameScreen.expToNextLevel, 0);
        y += 60;
        int[] values = {GameScreen.attack, GameScreen.defense, GameScreen.evasion, GameScreen.critRate / 10,
            GameScreen.critDamage, GameScreen.baseStrength, GameScreen.baseDefense,
            GameScreen.baseAgility, GameScreen.baseTechnique, GameScreen.statPoints};
        int half = Config.screenWidth >> 1;
        for (int i = 0; i < 5; i++) {
            int ry = y + i * lh;
            text(g, GameConstants.statLabels[i] + " " + values[i] + (i >= 2 && i <= 4 ? "%" : ""),
                    x, ry, Graphics.LEFT | Graphics.TOP);
            if (i == c) {
                g.setColor(HIGHLIGHT);
                g.fillRect(half, ry, half - EDGE, lh);
            }
            text(g, GameConstants.statLabels[5 + i] + " " + values[5 + i], half + 4, ry,
                    Graphics.LEFT | Graphics.TOP);
        }
        Image tip = GameScreen.uiImages[21];
        if (GameScreen.statPoints > 0 && tip != null) {
            g.drawImage(tip, Config.screenWidth - 2 * EDGE, y + 4 * lh + lh / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The bar clamps value to max so it does not overrun, while the text still shows the real
     * value.
     */
    private static void paintGauge(Graphics g, String label, int x, int y, int value, int max, int color) {
        GameScreen.drawLetters(g, x, y, label);
        GameScreen.drawProgressBar(g, x + 32, y + 1, 96, Math.min(value, max), max, color);
        GameScreen.drawSymbols(g, x + 136, y, value + "/" + max, 1, 0);
        fullClip(g);
    }

    /**
     * The 24-pixel grid is centred. Each cell is coloured by whether it can be learned and shows
     * the skill's icon and level. The cursor cell gets a double yellow frame and the skill's name
     * and level out of 9; skill points follow below.
     */
    private static void paintSkills(Graphics g, int top, int c) {
        int size = 24;
        int gx = (Config.screenWidth - 9 * size) >> 1;
        int gy = top + 2;
        for (int p = 0; p < 36; p++) {
            int k = GameConstants.skillTreeCells[p];
            if (k < 0) {
                continue;
            }
            int x = gx + (p % 9) * size;
            int y = gy + (p / 9) * size;
            fullClip(g);
            if (learnable(p)) {
                g.setColor(0x403020);
            } else {
                g.setColor(157, 8, 13);
            }
            g.fillRect(x + 1, y + 1, size - 2, size - 2);
            GameScreen.drawSlotIcon(g, x + 4, y + 3, k);
            GameScreen.drawSymbols(g, x + size - 1, y + size - 8,
                    String.valueOf(GameConstants.skillLevels[k]), -1, 0);
        }
        fullClip(g);
        int y = gy + 4 * size + 6;
        if (c >= 0) {
            g.setColor(0xffff00);
            g.drawRect(gx + (c % 9) * size, gy + (c / 9) * size, size - 1, size - 1);
            g.drawRect(gx + (c % 9) * size + 1, gy + (c / 9) * size + 1, size - 3, size - 3);
            int k = GameConstants.skillTreeCells[c];
            if (k >= 0) {
                text(g, GameConstants.skillDescriptions[k * 2] + " " + GameConstants.skillLevels[k] + "/9",
                        EDGE + 4, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        text(g, GameConstants.statLabels[9] + " " + GameScreen.skillPoints, EDGE + 4, y + lineHeight(),
                Graphics.LEFT | Graphics.TOP);
    }

    /** The place name, and the minimap scaled up to the box with the hero's tile marked. */
    private static void paintMap(Graphics g, int top) {
        int w = Config.screenWidth;
        if (World.scene >= 0 && World.scene < GameConstants.locationNames.length) {
            text(g, GameConstants.locationNames[World.scene], w >> 1, top, Graphics.HCENTER | Graphics.TOP);
        }
        Image map = GameScreen.miniMap;
        if (map == null) {
            return;
        }
        int mw = map.getWidth();
        int mh = map.getHeight();
        int areaTop = top + lineHeight() + 4;
        int areaHeight = bottom() - EDGE - 4 - areaTop;
        // Each map pixel becomes an integer-scaled square no smaller than 1; a 40×30 map in a
        // 224×200 area gives min(5, 6) = 5.
        int scale = Math.max(1, Math.min((w - 2 * EDGE) / mw, areaHeight / mh));
        int x = (w - mw * scale) >> 1;
        int y = areaTop + Math.max(0, (areaHeight - mh * scale) >> 1);
        int[] rgb = new int[mw * mh];
        map.getRGB(rgb, 0, mw, 0, 0, mw, mh);
        g.setClip(EDGE, areaTop, w - 2 * EDGE, areaHeight);
        for (int i = 0; i < rgb.length; i++) {
            g.setColor(rgb[i] & 0xffffff);
            g.fillRect(x + (i % mw) * scale, y + (i / mw) * scale, scale, scale);
        }
        int mark = Math.max(scale, 3);
        // The tile under the player is marked with a square at least 3 pixels wide, centred on the
        // tile's cell; at scale 1 the offset (1 - 3) / 2 is -1.
        int px = x + World.player.posX / Config.tileSize * scale + (scale - mark) / 2;
        int py = y + World.player.posY / Config.tileSize * scale + (scale - mark) / 2;
        g.setColor(0xffffff);
        g.drawRect(px - 1, py - 1, mark + 1, mark + 1);
        g.setColor(0xff0000);
        g.fillRect(px, py, mark, mark);
        fullClip(g);
    }

    /**
     * The popup is as wide as its longest label plus 20, sits against the right border, and has a
     * row for every label, so it never scrolls.
     */
    private void paintOptions(Graphics g, int d) {
        String[] l = labels(V_OPTIONS, args[d]);
        int w = 0;
        for (int i = 0; i < l.length; i++) {
            w = Math.max(w, Controller.font.stringWidth(l[i]));
        }
        w += 20;
        int h = l.length * lineHeight() + 8;
        int x = Config.screenWidth - w - 2 * EDGE;
        int y = (Config.screenHeight - h) >> 1;
        frame(g, x, y, w, h);
        drawList(g, V_OPTIONS, args[d], d, x + 2, y + 4, w - 4, l.length);
    }

    /** The small boxes of the recovery, pause and old map pages. */
    private void paintSmall(Graphics g, int d) {
        int lh = lineHeight();
        int kind = kinds[d];
        String[] lines;
        if (kind == V_RECOVERY) {
            lines = new String[]{GameConstants.medicalLabels[0], GameConstants.medicalLabels[1],
                GameConstants.craftMessages[1] + " " + World.player.hp + "/" + World.player.maxHp,
                GameConstants.craftMessages[3] + " " + GameScreen.mp + "/" + GameScreen.maxMp};
        } else if (kind == V_PAUSE) {
            lines = new String[]{GameConstants.menuLabels[1]};
        } else {
            // The maps box shows mapShortNames[0] and then every map name, with no highlight.
            lines = new String[GameConstants.mapNames.length + 1];
            lines[0] = GameConstants.mapShortNames[0];
            System.arraycopy(GameConstants.mapNames, 0, lines, 1, GameConstants.mapNames.length);
        }
        int h = lines.length * lh + 2 * EDGE + 2;
        int y = (Config.screenHeight - h) >> 1;
        frame(g, 0, y, Config.screenWidth, h);
        for (int i = 0; i < lines.length; i++) {
            int ry = y + EDGE + 1 + i * lh;
            if (kind != V_MAPS && i == cursors[d]) {
                g.setColor(HIGHLIGHT);
                g.fillRect(40, ry, Config.screenWidth - 80, lh);
            }
            text(g, lines[i], Config.screenWidth >> 1, ry, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** A full box with a title, the level's list and a footer; the shops show the gold. */
    private void paintListPage(Graphics g, int d) {
        int lh = lineHeight();
        int w = Config.screenWidth;
        int kind = kinds[d];
        boolean shop = page == 15 || page == 16;
        String title;
        if (kind == V_PIECES) {
            title = GameConstants.craftResultTexts[0];
        } else if (kind == V_MARKET) {
            title = GameConstants.commonButtons[3];
        } else if (d > 0) {
            // Deeper levels take their title from the entry the level below chose; for example,
            // V_BUY is titled by the shop entry picked. A root-level shop has no title.
            title = labels(kinds[d - 1], args[d - 1])[cursors[d - 1]];
        } else {
            title = null;
        }
        int top = fullBox(g, title);
        String footer = null;
        if (kind == V_BUY) {
            int id = GameConstants.shopItemIds[cursors[d]];
            // The total is the price times quantity, followed by the quantity; a price of 30 with
            // quantity 4 reads "120 (4)".
            footer = GameConstants.shopPriceTexts[3] + Config.itemData[id * 3] * quantity + " (" + quantity + ")";
        } else if (kind == V_SELL_ITEMS && GameScreen.bag.itemAt(cursors[d]) >= 0) {
            footer = Config.itemTexts[GameScreen.bag.itemAt(cursors[d]) * 2 + 1];
        } else if (kind == V_COUPONS) {
            footer = Config.itemTexts[COUPON * 2] + ": " + coupons();
        }
        int footY = bottom() - EDGE - lh;
        // When a footer or the gold is shown, the last line is kept free for it.
        int rows = ((shop || footer != null ? footY : bottom() - EDGE) - top) / lh;
        drawList(g, kind, args[d], d, EDGE, top, w - 2 * EDGE, rows);
        if (footer != null) {
            text(g, footer, EDGE + 4, footY, Graphics.LEFT | Graphics.TOP);
        }
        if (shop) {
            text(g, GameConstants.shopPriceTexts[2] + GameScreen.gold, w - EDGE - 4, footY,
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Rows of a list from level d's scroll, the cursor row highlighted; d -1 draws the list
     * from its first row with no cursor.
     */
    private void drawList(Graphics g, int kind, int arg, int d, int x, int y, int w, int rows) {
        int lh = lineHeight();
        int n = count(kind, arg);
        int c = d >= 0 ? cursors[d] : -1;
        // The scroll follows the cursor. With 6 rows, top 0 and the cursor moved to 7, top becomes
        // 2 (rows 2 to 7); when the cursor wraps to 0, top returns to 0.
        if (d >= 0) {
            if (c < tops[d]) {
                tops[d] = c;
            } else if (c >= tops[d] + rows) {
                tops[d] = c - rows + 1;
            }
        }
        int top = d >= 0 ? tops[d] : 0;
        // When the list is longer than the box, the rows are narrowed by 9 pixels and the gauge is
        // drawn in that strip.
        int rowWidth = n > rows ? w - 9 : w;
        for (int r = 0; r < rows && top + r < n; r++) {
            int i = top + r;
            int ry = y + r * lh;
            fullClip(g);
            if (i == c) {
                g.setColor(HIGHLIGHT);
                g.fillRect(x, ry, rowWidth, lh);
            }
            drawRow(g, kind, arg, i, x + 4, ry, rowWidth - 8);
        }
        if (n > rows) {
            GameScreen.drawVerticalGauge(g, x + w - 7, y, 7, rows * lh, rows, n, top);
        }
        fullClip(g);
    }

    private void drawRow(Graphics g, int kind, int arg, int i, int x, int y, int w) {
        switch (kind) {
            case V_BAG:
            case V_SELL_ITEMS:
                int id = GameScreen.bag.itemAt(i);
                if (id >= 0) {
                    GameScreen.drawItemSlot(g, x + 8, y + 9, i);
                    drawItem(g, id, false, x, y, w, kind == V_SELL_ITEMS
                            ? String.valueOf(Config.itemData[id * 3 + 2]) : null);
                }
                break;
            case V_EQUIP:
            case V_PIECES:
                drawPiece(g, row(i)[0], row(i), x, y, w, null);
                // A line under row 4 separates the five equipped rows from the carried ones.
                if (i == 4) {
                    g.setColor(BaseScreen.TEXT_COLOR);
                    g.drawLine(x, y + lineHeight() - 1, x + w, y + lineHeight() - 1);
                }
                break;
            case V_SELL_PIECES:
                int[] r = GameScreen.equipBag[i];
                drawPiece(g, r[0], r, x, y, w, r[0] < 0 ? null : String.valueOf(equipPrice(r[0])));
                break;
            case V_MARKET_LIST:
                if (arg == 0) {
                    drawPiece(g, GameConstants.marketEquipIds[i], null, x, y, w, null);
                } else {
                    drawItem(g, GameConstants.marketGemIds[i], true, x, y, w, null);
                }
                break;
            case V_BUY:
                int potion = GameConstants.shopItemIds[i];
                drawItem(g, potion, true, x, y, w, String.valueOf(Config.itemData[potion * 3]));
                break;
            case V_COUPONS:
                String cost = String.valueOf(couponCost(i));
                if (i < GameConstants.couponEquipIds.length) {
                    drawPiece(g, GameConstants.couponEquipIds[i], null, x, y, w, cost);
                } else {
                    drawItem(g, couponGem(i), true, x, y, w, cost);
                }
                break;
            default:
                text(g, labels(kind, arg)[i], x, y + 1, Graphics.LEFT | Graphics.TOP);
                break;
        }
        fullClip(g);
    }

    /**
     * The name always starts at x + 22, with or without an icon, so names line up with the pieces'
     * names.
     */
    private static void drawItem(Graphics g, int id, boolean icon, int x, int y, int w, String right) {
        if (icon) {
            GameScreen.drawItemIcon(g, x, y + 1, id);
        }
        text(g, Config.itemTexts[id * 2], x + 22, y + 1, Graphics.LEFT | Graphics.TOP);
        if (right != null) {
            text(g, right, x + w, y + 1, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** A piece's icon (with its sockets when r is its row) and its name in its rank's colour. */
    private static void drawPiece(Graphics g, int id, int[] r, int x, int y, int w, String right) {
        // An empty row shows "-" in the name column.
        if (id < 0) {
            text(g, "-", x + 22, y + 1, Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (r != null) {
            GameScreen.drawEquipment(g, x + 8, y + 9, r);
        } else {
            GameScreen.drawEquipIcon(g, x + 8, y + 9, id);
        }
        fullClip(g);
        // Rank 0 (id % 3) gets outlined text, rank 1 colour 0x54a6 and rank 2 magenta.
        if (id % 3 == 0) {
            Controller.drawOutlinedText(g, Config.equipNames[id], x + 22, y + 1, Graphics.LEFT | Graphics.TOP,
                    BaseScreen.TEXT_COLOR, 0xffffff, 0);
        } else {
            g.setColor(id % 3 == 1 ? 0x54a6 : 0xff00ff);
            BaseScreen.drawText(g, Config.equipNames[id], x + 22, y + 1, Graphics.LEFT | Graphics.TOP, true);
        }
        if (right != null) {
            text(g, right, x + w, y + 1, Graphics.RIGHT | Graphics.TOP);
        }
    }
}
