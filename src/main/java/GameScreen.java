/*
 * Runs the whole game as a state machine: setState records a wanted phase, and update applies it
 * by calling leaveState, System.gc and enterState, then dispatches the logo and sound prompt,
 * intro loading, title pages, story loading, play, game over or credits, and paint follows the
 * same stateCode. Nearly all data is static and shared with World, MenuScreen, Controller and
 * SmsPurchase. During play, handleInput turns keys into player animations, triggerNearby and
 * resolveAttack deal hits, rollLoot and addExp reward kills, recalcStats rebuilds stats, and
 * drawPanel paints the HUD. saveGame and saveOptions write two records that loadProgress and
 * loadOptions read back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The screen is the PlayerListener for every sound player it creates, because the constructor
 * stores it in soundListener and createSound registers that object. It is also the CommandListener
 * for the name-entry TextBox that showTextBox puts on the display.
 */
public final class GameScreen extends BaseScreen implements CommandListener,
        PlayerListener {

    // --- Game flags and state ---
    public static boolean cheatMode = false;
    /**
     * Starts at -1, so on the first update phase 0 differs from it and the logo state is entered.
     * The values are the states that update and paint dispatch on: 0 logos and sound prompt, 1
     * intro loading, 2 title, 7 story loading, 8 play, 9 game over, 10 credits; 3 to 6 have no
     * handler.
     */
    public static byte stateCode = -1;
    /**
     * The requested state, written only by setState. update copies it into stateCode at the start
     * of its next call, so a change never takes effect in the middle of an update or paint.
     */
    public static byte phase = 0;
    /**
     * Counts update calls since the last state change; enterState sets it back to 0 whenever a new
     * state is entered.
     */
    public static int tickCount = 0;
    /**
     * True while update switches states, and true from the start, so paint draws nothing before
     * the first state has loaded its images or while the next state is still loading.
     */
    public static boolean loading = true;
    /**
     * Image slots shared by every state, indexed by fixed numbers. The logo state uses slot 0, the
     * title loader fills 11, 24, 31 and 32, updateStory fills most of the rest, paintNameTag keeps
     * a head portrait in 25, and releaseResources clears a few when play ends.
     */
    public static Image[] uiImages = new Image[35];
    /**
     * Pictures for the title pages: 0 the background, 1 a centred picture at the bottom, 2 the
     * two-frame sprite, 3 the scrolling strip, 4 the strip of 16-pixel menu rows, 5 to 8 the story
     * headers. initIntro and leaveDialog set every entry to null.
     */
    public static Image[] menuImages = new Image[9];
    public static Image gameOverImage = null;
    /**
     * Shared step counter. The logo state counts it down to time its images, while the intro and
     * story loaders count it up to pick their loading steps, and drawLoadingScreen reads it as the
     * progress value.
     */
    public static int stageTimer = 0;
    /**
     * The single instance, stored by the constructor, that createSound registers on every Player
     * so that playerUpdate can restart looping music.
     */
    public static GameScreen soundListener = null;
    /**
     * Read by checkScriptEvents, which changes the scene while it is 1; several runScript cases
     * set it back to 0.
     */
    public static byte pendingFlag = 0;
    /**
     * Character id whose portrait is cached in uiImages[25]; paintNameTag loads a portrait only
     * when a different id is asked for.
     */
    public static byte lastHeadIndex = -1;
    /**
     * True while a runScript case is showing its text. The first call of a case shows the message
     * and sets it, and later calls poll advanceMessage until the scroll ends.
     */
    public static boolean scriptWaiting = false;
    /**
     * Scroll offset in pixels of the script message drawn by paintMessage; advanceMessage adds to
     * it once per update.
     */
    public static int frames = 0;
    /**
     * Set by showMessage(String) and cleared by paintMessage once the last line has scrolled past
     * the top of its band, which is what lets a waiting runScript case finish.
     */
    public static boolean textScrolling = false;
    /**
     * Sub-step of the logo state: 0 shows the logo images while stageTimer runs down, 1 shows the
     * sound prompt and waits for a soft key.
     */
    public static byte menuPhase = 0;
    /**
     * Title page: 0 the main title, 1 help, 2 volume, 3 info text, 4 new-game prompt, 5
     * load-failure message, 6 and 11 the two scrolling intro texts, 7 and 8 menu pages, 10 a
     * dialog without a title. updateMenu and paintScreen both switch on it.
     */
    public static int screenState = 0;
    /**
     * Highlighted title entry, kept within 0 to 5; paintScreen also uses it to pick which 16-pixel
     * row of menuImages[4] to draw.
     */
    public static int titleCursor = 0;
    /**
     * Scroll offset for the intro texts on pages 6 and 11. On page 4 it is reused as a flag: 1
     * while the name TextBox is open, 0 while the prompt menu is active.
     */
    public static int creditsScroll = 0;
    /**
     * True once a saved game has been read on the title page; updateStory then calls resumeGame
     * instead of newGame.
     */
    public static boolean active = false;
    /**
     * Position 0 to 4 in the five-call cycle of the blinking title sprite, advanced once per title
     * paint.
     */
    public static short ballFrame = 0;
    public static short ballX = 0;
    public static short ballY = 0;
    /**
     * Key sequence for cheat mode. updateMenu advances cheatIndex on each matching press and
     * resets it on any other key; the full eight presses set cheatMode and replace the default
     * player name.
     */
    public static final int[] cheatKeyMasks = {MASK_UP, MASK_DOWN, MASK_UP, MASK_DOWN, MASK_LEFT, MASK_LEFT,
            MASK_RIGHT, MASK_RIGHT};
    /** The help the title and the game menu show. */
    public static final String HELP_TEXT = "[C:0000FF]游戏介绍[/C]:|大宋前朝时期，大宋都城-汴州，因大宋腐败无能，外敌突厥胡人入侵之后，威胁汴州的安全，大宋朝廷做出退步，把都城迁至杭州，后大宋时期先祖立国，驱除了湖人，创立了大华朝,赔都汴州之耻，无人能忘。|[C:0000FF]游戏规则[/C]:|游戏中可调出游戏菜单，选择状态选项可以用来提升你的属性(每升1级能获得3点属性点，力量可提高攻击力，体质可提高防御力，敏捷可提高回避率，技巧可提高暴击几率与暴击倍数)，选择武器选项可以把武器装备到身上，选择道具选项可以使用已获得的道具或者将道具设置到快捷键上，选择技能选项可以升级喜欢的技能或者将技能设置到快捷键上(每升一级能获得一点技能点)，选择系统选项则可以保存游戏或设置游戏或查看帮助或退出游戏。|[C:0000FF]操作方法[/C]:|方向键控制人物移动。在战斗状态时，中间确认键可以进行攻击，屏幕下方有技能快捷键可以点击使用，分别对应数字1的框数字3的框数字7的框数字9的框，可以用来设置成技能快捷键，*的框#的框可以用来设置成道具快捷键。中间确认键可以与人物对话。";
    /**
     * How many keys of cheatKeyMasks have been matched in a row so far.
     */
    public static int cheatIndex = 0;

    // --- Player stats ---
    public static short level = 1;
    /**
     * XP gathered toward the next level; addExp sets it back to 0 on a level-up, so it never holds
     * XP past the threshold.
     */
    public static int experience = 0;
    /**
     * Set by updateExpThreshold to 100 + 50 x level x (level - 1): 100 at level 1, 200 at level 2,
     * 400 at level 3. The starting 1 is replaced by newGame or loadProgress before play.
     */
    public static int expToNextLevel = 1;
    /**
     * Current mana: castSkill spends it, regeneration in updateGame, applyItem and level-ups
     * refill it, and each of those refills caps it at maxMp.
     */
    public static short mp = 0;
    /**
     * Rebuilt by recalcStats. It starts at 1, which keeps drawPanel's mp * 44 / maxMp from
     * dividing by zero before the first recalcStats.
     */
    public static short maxMp = 1;
    /**
     * Money; rollLoot adds gold drops, cheat mode and applyUpgrade code 3 add fixed amounts, and
     * saveGame stores it as an int.
     */
    public static int gold = 0;
    /**
     * Unspent attribute points; addExp grants 3 per level and applyUpgrade code 4 refunds
     * everything spent.
     */
    public static short statPoints = 0;
    /**
     * The four base attributes the player raises with statPoints; newGame and applyUpgrade code 4
     * reset them to 10, 8, 3 and 0, and recalcStats derives attack, defence, HP, agility and crit
     * values from them.
     */
    public static short baseStrength = 10;
    public static short baseDefense = 8;
    public static short baseAgility = 3;
    public static short baseTechnique = 0;
    /**
     * attack, defense, agility, evasion and the crit, bonus and life-steal values below are
     * outputs of recalcStats, which zeroes and rebuilds them on every call, so a value written
     * elsewhere lasts only until the next recalc.
     */
    public static short attack = 0;
    public static short defense = 0;
    public static short agility = 0;
    /**
     * Percent chance to dodge, from hitChance(agility); strikePlayer subtracts the monster's
     * offset-3 value from it before rolling.
     */
    public static short evasion = 0;
    /**
     * Counted in tenths of a percent: resolveAttack compares a roll of 1 to 100 with critRate /
     * 10. recalcStats resets it to 20 each time.
     */
    public static short critRate = 20;
    /**
     * Percent added to damage on a critical hit; recalcStats resets it to 100 and adds technique,
     * gear, gems and skills on top.
     */
    public static short critDamage = 100;
    /**
     * expBonus, dropBonus and lifeSteal are raised only by gems of types 11, 10 and 12; rollLoot
     * uses the first two for XP and drop thresholds, and resolveAttack uses lifeSteal to heal the
     * player.
     */
    public static short expBonus = 0;
    public static short dropBonus = 0;
    public static short lifeSteal = 0;
    /**
     * XP multiplier applied last in rollLoot. applyUpgrade code 5 raises it to 3, then by 3 per
     * purchase up to 9, and saveOptions keeps it as one byte.
     */
    public static short costScale = 1;
    /**
     * Unspent skill points: one per level from addExp and five from applyUpgrade code 0.
     */
    public static short skillPoints = 0;

    // --- Collections and slots ---
    public static Inventory bag =
            new Inventory(30, GameConstants.itemBagSize);
    /**
     * Equipment bag rows of four ints: [0] equipment id or -1 when empty, [1..3] socket gem ids or
     * -1. All 30 rows exist, but addEquipment and unequipToBag only use the first
     * GameConstants.equipBagSize of them.
     */
    public static int[][] equipBag = new int[30][4];
    /**
     * One row per equipment slot, indexed by Config.equipSlot(id), in the same four-int layout as
     * equipBag; recalcStats sums every row whose id is not -1.
     */
    public static int[][] equipped = new int[5][4];
    /**
     * Skill number on each of the four quick keys, or -1 when empty; setSkillSlot keeps each skill
     * in at most one key.
     */
    public static int[] skillSlots = new int[4];
    /**
     * Per quick key: -1 means ready; any other value counts frames since the cast, advanced by
     * drawSkillSlot until the skill's cooldown has passed.
     */
    public static int[] skillCooldowns = new int[4];
    /**
     * Two quick item keys: [0] is an item id or -1, [1] the count of that id in the bag as last
     * computed by refreshItemSlots.
     */
    public static int[][] itemSlots = new int[2][2];
    /**
     * Jagged byte table that initSkillData builds again each time the logo state loads.
     */
    static byte[][] rd;

    // --- UI and menu state ---
    public static byte menuState = 0;
    /**
     * Created once during intro loading and reused by the title prompts and by every in-game menu
     * opened through setMenuState and handleAction.
     */
    public static MenuScreen activeMenu = null;
    /**
     * A one-frame flash request: paintGame fills the screen white once and clears it. addExp sets
     * it on a level-up and applyUpgrade code 6 on a revive.
     */
    public static boolean paused = false;
    /**
     * Map image built by loadStage through World.renderMap(0); drawPanel draws the mini map only
     * while it is set.
     */
    public static Image miniMap = null;
    /**
     * Direction last applied while walking; handleInput calls setDirection again only when the
     * held direction differs from it.
     */
    public byte lastCommand = -1;
    /**
     * Frames the hint box has been shown, or -1 while it is hidden; showMessage(byte, int)
     * restarts it at 0 and drawMessage hides the box again after about 20 paints.
     */
    public static int hintTimer = -1;
    /**
     * Which text drawMessage builds: 0 a gold amount, 1 an item name, 2 an equipment name, 3 to 6
     * fixed texts, 7 the current location name.
     */
    public static byte hintKind = 0;
    /**
     * The number the hint kind uses: the gold amount, the item id or the equipment id.
     */
    public static int hintValue = 0;
    /**
     * HUD slide state: 0 hidden, 1 fully shown, 2 sliding in, 3 sliding out. beginSlideIn and
     * beginSlideOut start slides, and advanceSlide ends them after 8 steps.
     */
    public static int panelState = 0;
    /**
     * Step 0 to 7 of the running slide, or -1 when no slide is running; drawPanel multiplies it
     * into the panel offsets.
     */
    public static int panelStep = 0;
    /**
     * Hits counted since the combo counter last reset. resolveAttack adds one per hit and zeroes
     * hitPopupTime, and drawPanel clears both once 11 paints pass without a new hit.
     */
    public static byte hitPopup = 0;
    public static byte hitPopupTime = 0;
    /**
     * Where resumeGame starts after loading: 0 the stored position, 5 the fixed start that
     * runScript case 0 asks for when the story ends. It is kept in the options record, not the
     * game record.
     */
    public static byte nextScene = 0;
    /**
     * Wrapped lines of the text set by setDialog, paged by updateDialogScroll and drawn by
     * drawDialog.
     */
    public static String[] dialogLines = null;
    /**
     * Index of the first dialog line shown; never below 0.
     */
    public static short dialogLine = 0;
    /**
     * Both flags are written by drawDialog on each paint and read by updateDialogScroll on the
     * next update, so scrolling follows what the last paint showed.
     */
    public static boolean hasMoreBelow = false;
    public static boolean hasMoreAbove = false;
    /**
     * Loop flag of the last playSound call; playerUpdate restarts the current sound while it is
     * set, and showNotify reads it to restart the title music.
     */
    public static boolean loopMusic = false;
    /**
     * Volume control of the player whose volume was last set; released sounds set it back to null
     * so setVolume does not touch a closed player.
     */
    public static VolumeControl volumeControl = null;
    /**
     * Volume 0 to 100, where 0 means sound is off. playSound then starts nothing and only
     * remembers a looping request in pausedSound.
     */
    public static int musicVolume = 50;
    public static String[] soundFiles;
    /**
     * Index of the sound started last, or -1; playSound compares with it to decide whether to
     * fetch a new VolumeControl.
     */
    public static int playingSound = -1;
    /**
     * Looping sound to start again when the volume goes above 0, or -1.
     */
    public static int pausedSound = -1;
    /**
     * One Player per sound file, created by loadSounds. Entries go null when released, and
     * playSound creates them again on demand.
     */
    public static Player[] soundPlayers;
    /**
     * Result of the name TextBox: null while the box is open, an empty string after cancel or
     * rejected input, otherwise the typed text.
     */
    String inputText;
    TextBox textBox;
    /**
     * bonusEnabled and the four flags below are set by applyUpgrade and kept in the options record
     * by saveOptions.
     */
    public static boolean bonusEnabled = false;
    public static boolean autoSave = false;
    public static boolean shieldEnabled = false;
    public static boolean hardMode = false;
    public static boolean alwaysRun = false;

    // --- Snow effect state ---
    private static int snowCount = 60;
    /**
     * Horizontal push added to every flake; drawSnow picks a new value whenever windTimer runs
     * out.
     */
    private static int windSpeed = 0;
    private static int windTimer = 0;
    /**
     * Per-flake arrays of animation frame, position, fall speed and drift, all sized by initSnow;
     * drawSnow reads them, so it must not run before initSnow.
     */
    public static int[] snowFrames = null;
    private static int[] snowX = null;
    private static int[] snowY = null;
    private static byte[] snowFallSpeed = null;
    private static byte[] snowDrift = null;
    /**
     * One generator for wind and drift in drawSnow; most other rolls in this class use
     * Controller.randomInt.
     */
    private static Random random = new Random();
    /**
     * Flake animation loaded from flower.ani during the intro; drawSnow paints each flake with it.
     */
    public static ImageCache sprites = new ImageCache();

    // --- Construction and initialization ---

    public GameScreen(final XMessage main) {
        super(main);
        // Kept in a static field because createSound, which registers each player's listener, is
        // static and has no other way to reach this screen.
        soundListener = this;
        setFullScreenMode(true);
        // Fixes the layout and Config flags before any image is loaded below.
        initGame();

        // Resources are opened only when Controller reports a connection; ImageLoader.init runs
        // either way.
        if (Controller.isConnected()) {
            BaseScreen.openResources();
        }
        ImageLoader.init();
    }

    /**
     * Sets the screen to 240 x 320 with soft keys -6 and -7, attaches World to this screen, and
     * sets the Config values that later loading reads, such as the image extension and file
     * caching.
     */
    private void initGame() {

        Config.screenWidth = 240;
        Config.screenHeight = 320;
        Config.leftSoftKey = -6;
        Config.rightSoftKey = -7;
        // With mirrorSoftKeys true, drawSoftKeys and paintSplash put the confirm label bottom-left
        // and the other label bottom-right; false swaps them.
        BaseScreen.mirrorSoftKeys = true;
        World.attach(this);
        Config.setTextHeight(16);
        Config.yOffset = 0;
        // The viewport takes the whole screen less yOffset, which is 0 here, so it is the full 240
        // x 320.
        Config.setViewport(Config.screenWidth, Config.screenHeight - Config.yOffset);
        Config.fastRender = true;
        BaseScreen.setFontSize(12);
        Config.imageExtension = ".png";
        Config.cacheFiles = true;
        World.pvpMode = false;
        World.hudVisible = true;
        Config.debugMode = false;

        byte[] table = new byte[]{-1, -1, 2, 0, 0, 0, 0, 0, -1, -1, 2, 1, 0, 0,
            0, 0, -1, -1, 2, 2, 0, 0, 0, 0, -1, -1, 2, 3,
            0, 0, 0, 0, -1, -1, 2, 4, 0, 0, 0, 0, -1, -1, 2, 5,
            0, 0, 0, 0, -1, -1, 2, 6, 0, 0, 0, 0, -1, -1, 2, 7,
            0, 0, 0, 0};

        World.loadTable(table);
        // One flag per pair of chestLoot entries. Integer division drops an odd trailing entry,
        // so a length of 11 gives 5 flags.
        GameConstants.chestOpened = new boolean[GameConstants.chestLoot.length / 2];

        // Nokia's extended graphics API is used when the class is present
        try {
            // Class.forName throws when the class is absent, and the empty catch then leaves
            // Config.hasDirectGraphics at its earlier value.
            Class directGraphics = Class
                    .forName("com.nokia.mid.ui.DirectGraphics");
            if (directGraphics != null) {
                Config.hasDirectGraphics = true;
            }
        } catch (Exception ex) {
        }

    }

    // --- Controller lifecycle ---

    @Override
    public final void hideNotify() {
        super.hideNotify();
        // Sound stops whenever the canvas is hidden, which includes the moment showTextBox puts
        // the TextBox on the display.
        stopAllSounds();
        // While a purchase flow runs, hiding the screen only stops sound; the menu is not opened,
        // so the purchase screen stays as it was.
        if (SmsPurchase.purchaseState != -1) {
            return;
        }
        // Hiding the screen during play with no menu open opens activeMenu with action 13;
        // updateGame then runs only the menu, so the world stays frozen until the menu closes.
        if (stateCode == 8 && menuState == 0) {
            setMenuState((byte) 1);
            activeMenu.handleAction((byte) 13);
        }

        // repaint followed by serviceRepaints paints the new menu at once instead of on a later
        // frame.
        repaint();
        serviceRepaints();
    }

    @Override
    public final void showNotify() {
        super.showNotify();

        // Only the title state (2) restarts music when the screen is shown again, and only if the
        // last sound was started as a loop.
        if (stateCode == 2 && loopMusic) {
            playSound(0, true);
        }
    }

    @Override
    public final void onTick() {
        // releaseAllSounds closes and nulls every player; playSound creates each one again when it
        // is next asked for.
        releaseAllSounds();
    }

    // --- Main game loop ---

    @Override
    public final void update() {
        // Skip updates while the screen is busy
        if (busy) {
            return;
        }

        // A running purchase takes over update and paint completely; the state machine, including
        // any pending setState, waits until purchaseState returns to -1.
        if (SmsPurchase.purchaseState != -1) {
            SmsPurchase.update();
        } else {
            // A pending setState is applied here: the old state drops its resources before
            // System.gc and the new one loads, and loading stays true so paint draws nothing in
            // between.
            if (phase != stateCode) {
                loading = true;
                leaveState();
                System.gc();
                stateCode = phase;
                enterState();
                BaseScreen.resetScene();
                loading = false;
            }
            ++tickCount;
            // States 3 to 6 and unknown values have no handler, so their ticks only advance
            // tickCount.
            switch (stateCode) {
                case 0:
                    updateSplash();
                    break;
                case 1:
                    updateIntro();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                default:
                    break;
                case 7:
                    updateStory();
                    break;
                case 8:
                    updateGame();
                    break;
                case 9:
                    updateGameOver();
                    break;
                case 10:
                    scrollCredits();
            }

        }
    }

    // --- Rendering ---

    @Override
    public final void paint(final Graphics graphics) {
        // Nothing is drawn while a state switch runs, since the new state's images may not exist
        // yet; states without a case here draw nothing at all.
        if (!loading) {
            if (SmsPurchase.purchaseState != -1) {
                SmsPurchase.paint(graphics);
            } else {
                switch (stateCode) {
                    case 0:
                        paintSplash(graphics);
                        break;
                    case 1:
                        drawLoadingScreen(graphics);
                        break;
                    case 2:
                        paintScreen(graphics);
                        break;
                    case 7:
                        paintFrame(graphics);
                        break;
                    case 8:
                        paintGame(graphics);
                        break;
                    case 9:
                        drawGameOver(graphics);
                        break;
                    case 10:
                        drawCredits(graphics);
                }

            }
        }
    }

    // --- Scene and dialog flow ---

    public final void startTransition(boolean slideFlag) {
        // World.player must be an Enemy or the cast throws. Its hpBarTime and the hint timer are
        // set to -1 before the HUD starts moving, and drawMessage shows nothing while hintTimer is
        // -1.
        Enemy enemy = (Enemy) World.player;
        enemy.hpBarTime = -1;
        hintTimer = -1;
        // slideFlag true hides the HUD at once; false starts the 8-step slide out, as
        // beginSlideOut decides.
        beginSlideOut(slideFlag);
    }

    /**
     * While pendingFlag is 1, scenes 1 to 4, 36 and 37 jump to scene 0 and every other scene jumps
     * to scene 1. pendingFlag is not cleared here, so the jump repeats on each call until a script
     * resets it. Entering scene 22 without shieldEnabled starts purchase 8.
     */
    public final void checkScriptEvents() {
        byte nextState;
        if (World.scene == 1 || World.scene == 2 || World.scene == 3
                || World.scene == 4 || World.scene == 36 || World.scene == 37) {

            if (pendingFlag == 1) {
                nextState = 0;
                World.setScene(nextState);
            }
        } else if (pendingFlag == 1) {
            // nextState takes the value of pendingFlag, which is 1 on this branch, so the scene
            // becomes 1.
            nextState = pendingFlag;
            World.setScene(nextState);
        }

        // Purchase 8 is the one that sets shieldEnabled in applyUpgrade, after which this check no
        // longer fires.
        if (World.scene == 22 && !shieldEnabled) {
            SmsPurchase.startPurchase(8);
        }

    }

    /**
     * Rebuilds the mini map, stands the player facing direction 0 in the idle state for the scene,
     * slides the HUD in, shows the location hint, and handles sound 2 for scene 0.
     */
    public final void resetToTitle() {
        loadStage();
        Actor actor;
        int frame;
        if (World.scene == 0 || World.scene == 1 || World.scene == 2
                || World.scene == 3 || World.scene == 4) {
            // Scenes 0 to 4 use state 15 as idle and other scenes use 0, the same split
            // handleInput makes when the player stops.
            World.player.setDirection(0);
            actor = World.player;
            frame = 15;
        } else {
            World.player.setDirection(0);
            actor = World.player;
            frame = 0;
        }
        actor.changeState(frame, false);

        beginSlideIn();
        // Hint kind 7 makes drawMessage show the current scene's name from
        // GameConstants.locationNames.
        showMessage((byte) 7, 0);
        if (World.scene == 0) {
            // Scene 0 loops sound 2; with the volume at 0 this only stores it in pausedSound.
            playSound(2, true);
            return;
        }
        // Every other scene closes sound 2's player; playSound creates it again when scene 0 is
        // entered later.
        releaseSound(2);
    }

    public final int getColorForFlag(int flag) {
        return flag == 1 ? 65280 : -1;
    }

    // --- Drawing utilities ---

    public final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // drawTiledFrame draws the border tiles only when width is at least screenWidth - 5;
        // narrower boxes get just the fill.
        drawTiledFrame(graphics, x, y, width, height);
    }

    public final void drawShadowText(Graphics graphics, String text,
            int x, int y, int anchor) {
        // The text is drawn twice, first one pixel down and right in the shadow colour, then in
        // place in the text colour, so the shadow shows along the lower right edge.
        int shadowColor = 12294502;
        int textColor = 5583616;
        graphics.setColor(shadowColor);
        drawText(graphics, text, x + 1, y + 1, anchor, false);
        graphics.setColor(textColor);
        drawText(graphics, text, x, y, anchor, true);
    }

    /**
     * Drawn in the bottom-right corner, 15 pixels wide and 16 high. uiImages[10] is loaded by
     * updateStory and nulled by releaseResources when play ends.
     */
    public final void paintHeadIcon(Graphics graphics) {
        // Three 15-pixel-wide frames side by side in the sheet; frameCount % 3 picks the source x as
        // 0, 15 or 30.
        drawImageClipped(graphics, uiImages[10],
                Config.screenWidth - 15, Config.screenHeight - 16,
                (BaseScreen.frameCount % 3) * 15, 0, 15, 16);
    }

    /**
     * Draws a character's head portrait and a 20-pixel name box whose bottom is y, next to the
     * head's bottom line. Side 0 starts at the left edge with the box right of the head; side 1
     * aligns the head to the right edge and puts the box to its left.
     */
    public final void paintNameTag(Graphics graphics, byte side, int y, byte id) {

        int centerX = 0;
        graphics.setClip(centerX, 0, Config.screenWidth, Config.screenHeight);
        int topX = centerX;
        if (side == 1) {
            topX = Config.screenWidth;
        }

        // A headIds entry of -1 means no portrait, so only the name box is drawn, against the left
        // or right edge.
        if (GameConstants.headIds[id] != -1) {
            // A load that returns null still records the id in lastHeadIndex, so a missing
            // portrait is not retried until a different id is drawn.
            if (id != lastHeadIndex) {
                uiImages[25] = ImageLoader
                        .load(new StringBuffer().append("head_").append(GameConstants.headIds[id]).append(".png").toString(),
                                false, 0, 0);
                lastHeadIndex = id;
            }

            if (uiImages[25] != null) {
                if (side == 0) {
                    // The head's bottom sits on the line y + 1.
                    graphics.drawImage(uiImages[25], topX, y + 1, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.setColor(4795926);
                    // For side 0 the box starts where the head ends.
                    topX += uiImages[25].getWidth();
                } else {
                    // For side 1 the head sits flush with the right edge and the box is moved left
                    // of it below.
                    topX = Config.screenWidth - uiImages[25].getWidth();
                    graphics.drawImage(uiImages[25], topX, y + 1, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.setColor(4795926);
                }
            }
        }

        String rolename = GameConstants.characterNames[id];
        // Id 0 is the player, whose name comes from BaseScreen.playerName rather than the
        // character table.
        if (id == 0) {
            rolename = BaseScreen.playerName;
        }

        // The box is the name's width plus 5 pixels of padding on each side, matching the topX +=
        // 5 before the text is drawn.
        int tagWidth = Controller.font.stringWidth(rolename) + 10;
        if (side == 1) {
            topX -= tagWidth;
        }

        // The box's top is 20 pixels above y, and the clip keeps the fill and border inside it.
        y -= 20;
        graphics.setClip(topX, y, tagWidth, 20);
        graphics.setColor(221, 204, 153);
        graphics.fillRect(topX, y, tagWidth, 20);
        graphics.setColor(4795926);
        graphics.drawRect(topX, y, tagWidth - 1, 20);
        topX += 5;
        // The text is centred in the 20-pixel box: with fontHeight 12 it starts 1 + 4 = 5 pixels
        // below the box top.
        Controller.drawOutlinedText(graphics, rolename, topX, y + 1 + (20 - Controller.fontHeight >> 1),
                Graphics.LEFT | Graphics.TOP, 12294502, 5583616, 0);
    }

    /**
     * Draws loading text only while Controller reports STATE_LOADING; it sets the colour and clip
     * but draws no background, so the caller paints one first.
     */
    public final void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(16777215);
        if (Controller.getState() == Controller.STATE_LOADING) {
            graphics.drawString("\u8f7d\u5165\u4e2d...", Config.screenWidth >> 1,
                    (Config.screenHeight >> 1) - (Controller.lineGap + Controller.fontHeight), Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(16776960);
            graphics.drawString("\u5c0f\u63d0\u793a:\u53f3\u8f6f\u952e", Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight * 2 - 4, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u53ef\u6253\u5f00\u6e38\u620f\u79d8\u7c4d", Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight - 2, Graphics.HCENTER | Graphics.TOP);
        }

    }

    /**
     * Runs story script step id and returns true once the step is finished, false while it still
     * needs calls. Text steps show their message on the first call, which returns false, then poll
     * advanceMessage on each later call until the scroll ends.
     */
    public final boolean runScript(byte id) {

        switch (id) {
            case 0:
                // Ends the story: counts one more completion, marks the next load to start at the
                // fixed second-round position (nextScene 5), saves both records and switches to
                // the credits state. It returns false.
                ++BaseScreen.storyProgress;
                nextScene = 5;
                saveGame();
                saveOptions();
                setState((byte) 10);
                break;
            case 1:
                if (!scriptWaiting) {
                    showMessage("\u7537\u4e3b\u89d2\u548c\u5973\u4e3b\u89d2\u6389\u4e0b\u6cb3.....");
                    // Set after the message starts, so the next call skips straight to polling.
                    scriptWaiting = true;
                    break;
                }

                // advanceMessage returns textScrolling, which paintMessage clears once the last
                // line has passed the top, so this turns false only after the text has been drawn
                // out.
                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 2:
                if (!scriptWaiting) {
                    showMessage("\u7b2c\u4e8c\u5929");
                    // Clearing pendingFlag stops checkScriptEvents from switching scenes again.
                    pendingFlag = 0;
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 3:
                if (!scriptWaiting) {
                    showMessage("\u7b2c\u4e8c\u5929\uff0c\u7d22\u83f2\u4e9a\u8981\u4e0a\u8def\u4e86");
                    pendingFlag = 0;
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 4:
                // Opens the in-game menu with action 16 and reports the step as done at once; from
                // here updateGame runs the menu until it closes.
                setMenuState((byte) 1);
                activeMenu.handleAction((byte) 16);
                return true;
            case 5:
                if (!scriptWaiting) {
                    showMessage("\u4e3b\u8230\u4ed3\u533b\u7597\u95f4");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 6:
                if (!scriptWaiting) {
                    showMessage("\u51e0\u5c0f\u65f6\u540e");
                    pendingFlag = 0;
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 7:
                // Same as case 4 but with menu action 21.
                setMenuState((byte) 1);
                activeMenu.handleAction((byte) 21);
                return true;
            case 8:
                if (!scriptWaiting) {
                    showMessage("\u673a\u4f53\u91cd\u91cd\u5f97\u6454\u5728\u4e86\u8230\u4f53\u5185");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            case 9:
                if (!scriptWaiting) {
                    showMessage("\u4e0e\u6b64\u540c\u65f6");
                    scriptWaiting = true;
                    break;
                }

                scriptWaiting = advanceMessage();
                if (!scriptWaiting) {
                    return true;
                }

                return false;
            default:
                // Unknown ids print a line and return false.
                System.out.println("call my script does not define");
        }

        return false;
    }

    /**
     * Starts a full-screen scrolling message: the text goes to Controller.showPopup with a wrap
     * width 10 pixels less than the screen, paintMessage draws Controller.messageLines, and frames
     * restarts at 0.
     */
    private static void showMessage(String text) {
        textScrolling = true;
        frames = 0;
        Controller.showPopup(text, null, Config.screenWidth - 10);
    }

    private static boolean advanceMessage() {
        // frames is the scroll offset in pixels, so the text moves one pixel per update and five
        // while a speed-up key is held.
        ++frames;
        // Held keys speed up the scrolling text
        if (BaseScreen.isKeyHeld(MASK_FIRE) || BaseScreen.isKeyHeld(MASK_DOWN) || BaseScreen.isKeyHeld(MASK_UP)
                || ((BaseScreen.mirrorSoftKeys && BaseScreen.isKeyHeld(MASK_LEFT_SOFT)) || (!BaseScreen.mirrorSoftKeys && BaseScreen.isKeyHeld(MASK_RIGHT_SOFT)))) {
            frames += 4;
        }

        // The result is whatever the last paint left in textScrolling, since paintMessage is what
        // clears it.
        return textScrolling;
    }

    /**
     * Draws the script message over a black screen, scrolling upward and fading lines near the
     * top, and clears textScrolling once the last line has left.
     */
    private static void paintMessage(Graphics graphics) {
        if (!textScrolling) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        // The text band starts 10 pixels below a quarter of the height: on a 320-pixel screen
        // halfHeight is 160, (320 - 160) >> 1 is 80 and clipTop is 90.
        int halfHeight = Config.screenHeight / 2;
        int clipTop = 10 + (Config.screenHeight - halfHeight >> 1);
        int lineHeight = Controller.fontHeight + Controller.lineGap;
        graphics.setClip(0, clipTop, Config.screenWidth, Config.screenHeight - clipTop);
        // The first line starts at 320 - fontHeight - 80, a quarter of the height above the
        // bottom, and moves up by frames pixels.
        int baseY = Config.screenHeight - Controller.fontHeight - (Config.screenHeight - halfHeight >> 1);
        int offset = frames;
        // Each later line starts lineHeight below the one before it, because offset drops by
        // lineHeight per line.
        for (int i = 0; i < Controller.messageLines.length; i++) {
            int fromColor;
            int toColor;
            int fadeStep;
            // Lines fade out as they reach the top of the clip area
            if (baseY - offset < clipTop + lineHeight) {
                fromColor = 0;
                toColor = 16777215;
                // fadeStep is how far the line has moved into the fade band above clipTop +
                // lineHeight.
                fadeStep = offset - (baseY - (clipTop + lineHeight));
            } else {
                fromColor = 16777215;
                toColor = 0;
                fadeStep = offset;
            }
            graphics.setColor(Controller.fadeColor(fromColor, toColor, fadeStep, lineHeight));
            graphics.drawString(Controller.messageLines[i], Config.screenWidth >> 1, baseY - offset, Graphics.HCENTER | Graphics.TOP);
            offset -= lineHeight;
        }
        // The scroll ends when the last line has travelled from its start past the fade band: with
        // three lines, lineHeight 16 and baseY 226 the limit is 48 + 136 - 16 = 168 pixels.
        if (frames > Controller.messageLines.length * lineHeight + (baseY - clipTop) - lineHeight) {
            textScrolling = false;
        }

        // The last argument selects drawSoftKeys' text mode, here taken from
        // GameConstants.soundEnabled.
        drawSoftKeys(graphics, 0, -1, GameConstants.soundEnabled);
    }

    /**
     * Shows the width x height region at (srcX, srcY) of the image at (x, y) by clipping to the
     * target rectangle and drawing the whole image shifted; the clip is left set for the caller.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawSoftKeys(Graphics graphics, int buttonId, int rightId, boolean textMode) {
        // Icon mode draws glyphs from uiImages[11]. buttonId 2 adds an extra glyph, and rightId 3
        // suppresses the remaining icons. In text mode, -1 means no label; any other id must index
        // commonButtons.
        if (!textMode) {
            if (buttonId == 2) {
                drawImageClipped(graphics, uiImages[11], 0, Config.screenHeight - 11, 0, 17, 10, 11);
            }

            if (rightId == 3) {
                return;
            }

            if (BaseScreen.mirrorSoftKeys) {
                if (buttonId == 0) {
                    drawImageClipped(graphics, uiImages[11], 0, Config.screenHeight - 10, 0, 0, 10, 8);
                }

                if (rightId == 1) {
                    drawImageClipped(graphics, uiImages[11], Config.screenWidth - 9, Config.screenHeight - 10, 0, 8, 9, 9);
                }
            } else {
                if (buttonId == 0) {
                    drawImageClipped(graphics, uiImages[11], Config.screenWidth - 10, Config.screenHeight - 10, 0, 0, 10, 8);
                }

                if (rightId == 1) {
                    drawImageClipped(graphics, uiImages[11], 0, Config.screenHeight - 10, 0, 8, 9, 9);
                }
            }
            return;
        }

        // Text mode: with mirrored soft keys, buttonId's label goes bottom-left and rightId's
        // bottom-right; otherwise the sides swap.
        graphics.setColor(16777215);

        if (BaseScreen.mirrorSoftKeys) {
            if (buttonId != -1) {
                graphics.drawString(GameConstants.commonButtons[buttonId], 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
            }

            if (rightId == -1) {
                return;
            }

            // Right labels are measured with the current font and end 2 pixels from the right
            // edge.
            graphics.drawString(GameConstants.commonButtons[rightId], Config.screenWidth - graphics.getFont().stringWidth(GameConstants.commonButtons[rightId]) - 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
        } else {
            if (rightId != -1) {
                graphics.drawString(GameConstants.commonButtons[rightId], 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
            }

            if (buttonId == -1) {
                return;
            }

            graphics.drawString(GameConstants.commonButtons[buttonId], Config.screenWidth - graphics.getFont().stringWidth(GameConstants.commonButtons[buttonId]) - 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
        }

    }

    // --- State machine ---

    public static final void setState(byte state) {
        // Only records the request; update applies it at the start of its next call, after the
        // current update and paint have finished.
        phase = state;
    }

    private void enterState() {
        // Each state counts its own ticks from 0.
        tickCount = 0;
        switch (stateCode) {
            case 0:
                loadSplash();
                break;
            case 1:
                initIntro();
                break;
            case 2:
                loadMenuImages();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            default:
                break;
            case 7:
                enterStory();
                break;
            case 8:
                // Play needs no loading here because updateStory has already loaded it; only the
                // menu state and player shadow are reset.
                resetBusyState();
                break;
            case 9:
                loadGameOverImage();
                break;
            case 10:
                loadForeword();
        }

    }

    /**
     * Releases what the old stateCode loaded; update runs System.gc right after, before the new
     * state loads.
     */
    private void leaveState() {
        switch (stateCode) {
            case 0:
                clearSplash();
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 2:
                // Leaving the title closes its music player and drops every menu image.
                leaveDialog();
                break;
            case 8:
                releaseResources();
                break;
            case 9:
                unloadGameOverImage();
                break;
            case 10:
                unloadForeword();
        }

    }

    // --- Splash and loading ---

    private static void loadSplash() {

        // Starts on the logo images; the fallbacks below switch straight to the prompt when none
        // can be read.
        menuPhase = 0;

        // Default player name; choosing a new game on the title page replaces it with another
        // default.
        BaseScreen.playerName = "\u7d22\u83f2\u4e9a";
        // Skill data is rebuilt on every visit to the logo state.
        initSkillData();
        // The first image that loads sets how long this state lasts: 5 time units with the first
        // image, 3 with the second, 1 with the third. If none loads, menuPhase becomes 1 and the
        // sound prompt shows at once.
        stageTimer = BaseScreen.timeUnit * 2;
        int loaded = 1;
        try {
            uiImages[0] = Image.createImage("/cmcc.png");
            stageTimer = BaseScreen.timeUnit * 5;
        } catch (Exception ex) {
            loaded = 0;
        }

        if (loaded == 0) {
            try {
                uiImages[0] = Image.createImage("/sp.png");
                stageTimer = BaseScreen.timeUnit * 3;
            } catch (Exception ex) {
                try {
                    uiImages[0] = Image.createImage("/cp.png");
                    stageTimer = BaseScreen.timeUnit * 1;
                } catch (Exception fallbackEx) {
                    menuPhase = 1;
                }
            }
        }

        // Options are read before the sound prompt so a saved volume is known; choosing sound on
        // only replaces a volume of 0 with 50.
        loadOptions();
    }

    /**
     * Drops the logo image when the logo state ends.
     */
    private static void clearSplash() {
        uiImages[0] = null;
    }

    private static void updateSplash() {
        // Phase 0 counts stageTimer down once per update and swaps images when it reaches 3 and
        // then 1 time units, so with the first logo the three images show for 2, 2 and 1 units;
        // starting from the second image gives 2 and 1.
        if (menuPhase == 0) {
            if (stageTimer <= 0) {
                menuPhase = 1;
                return;
            }
            stageTimer--;

            // Load subsequent images as the timer progresses
            if (stageTimer == BaseScreen.timeUnit * 3) {
                try {
                    uiImages[0] = null;
                    uiImages[0] = Image.createImage("/sp.png");
                } catch (Exception ex) {
                }
            } else if (stageTimer == BaseScreen.timeUnit * 1) {
                try {
                    uiImages[0] = null;
                    uiImages[0] = Image.createImage("/cp.png");
                } catch (Exception ex) {
                    // If the last image is missing, the sound prompt appears early.
                    menuPhase = 1;
                }
            }
        } else if (menuPhase == 1) {
            // The left soft key turns sound on, restoring 50 only when the saved volume is 0; the
            // right one sets the volume to 0. Either choice moves on to intro loading.
            if (BaseScreen.isLeftPressed()) {
                if (musicVolume == 0) {
                    musicVolume = 50;
                }
                setState((byte) 1);
            } else if (BaseScreen.isRightPressed()) {
                musicVolume = 0;
                setState((byte) 1);
            }
        }
    }

    /**
     * Phase 0 centres the current logo on white; phase 1 shows the sound prompt on black with
     * labels 4 and 5 placed by mirrorSoftKeys.
     */
    private static void paintSplash(Graphics graphics) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (menuPhase == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            if (uiImages[0] != null) {
                graphics.drawImage(uiImages[0], Config.screenWidth - uiImages[0].getWidth() >> 1,
                        Config.screenHeight - uiImages[0].getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
            }
        } else if (menuPhase == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString(GameConstants.promptTexts[0], Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            if (BaseScreen.mirrorSoftKeys) {
                graphics.drawString(GameConstants.commonButtons[4], 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(GameConstants.commonButtons[5], Config.screenWidth - Controller.softKeyWidth - 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawString(GameConstants.commonButtons[5], 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(GameConstants.commonButtons[4], Config.screenWidth - Controller.softKeyWidth - 2, Config.screenHeight - Controller.fontHeight - 2, Graphics.LEFT | Graphics.TOP);
            }
            drawSoftKeys(graphics, 4, 5, true);
        }
    }

    // --- Intro (resource loading) ---

    private static void initIntro() {
        // Starts at 8 so the second updateIntro call reaches 10, the first loading step;
        // drawLoadingScreen shows the same counter as progress.
        stageTimer = 8;

        // Drops any title images left from an earlier visit, so loadMenuImages loads them afresh.
        for (int index = 0; index < menuImages.length; ++index) {
            menuImages[index] = null;
        }

    }

    /**
     * Loads one step per update at stageTimer 10, 20, 30 and 40, then switches to the title at 50.
     * Each step adds 9, so after the pre-increment the next call lands on the next multiple of
     * ten.
     */
    private void updateIntro() {
        ++stageTimer;
        switch (stageTimer) {
            case 10:
                // The menu is created only once, so later title visits reuse the same MenuScreen.
                if (activeMenu == null) {
                    activeMenu = new MenuScreen(this);
                }
                Config.loadScript("l9.pro");
                stageTimer += 9;
                break;
            case 20:
                // Every world actor slot gets an Enemy before World.load; code in this class casts
                // World.player and other actors to Enemy, so they must all be Enemy objects.
                Enemy[] enemies = new Enemy[World.enemyCount];
                int enemyIndex = 0;
                for (; enemyIndex < World.enemyCount; ++enemyIndex) {
                    enemies[enemyIndex] = new Enemy();
                }
                World.load(GameConstants.animationFiles, enemies);
                // Quick keys are emptied and the player set up before World.placeActor positions
                // it.
                clearSkillSlots();
                clearItemSlots();
                initPlayer();
                World.placeActor(World.player, -1, -1, true);
                stageTimer += 9;
                break;
            case 30:
                stageTimer += 9;
                break;
            case 40:
                // Players for every sound are created here, so the title's playSound finds them
                // ready.
                loadSounds(GameConstants.soundFiles);
                try {
                    // The flake animation is loaded and built before initSnow, since drawSnow
                    // paints flakes through sprites; a failure only prints its stack trace.
                    byte[] bs = ImageLoader.loadBytes("flower.ani", Config.cacheFiles);
                    sprites.load(new DataInputStream(new ByteArrayInputStream(bs)));
                    sprites.build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Six flakes replace the default count of 60.
                initSnow(6);
                stageTimer += 9;
                break;
            case 50:
                setState((byte) 2);
        }

    }

  /**
   * Draws the loading text and a 50-step progress bar filled up to stageTimer, both inside an
   * outer box.
   */
  private static void drawLoadingScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
    int i = Config.screenHeight >> 1;
    g.setColor(0xFFFFFF);
    g.drawString("载入中...", Config.screenWidth >> 1, i - (Controller.fontHeight + Controller.lineGap), Graphics.HCENTER | Graphics.TOP);

    // j is the text width plus 30; the bar is drawn in 50 steps of k pixels, so a 70-pixel label
    // gives j 100, k 2 and a 100-pixel bar. A label under 20 pixels wide makes k 0 and the bar
    // empty.
    int j = Controller.font.stringWidth("载入中...") + 30;
    int k = j / 50;
    // The fill grows by k pixels per step of stageTimer and matches the outline when stageTimer
    // reaches 50.
    int l = stageTimer * k;
    // Centres the bar, adding half the width lost to integer division: j 125 gives k 2, a
    // 100-pixel bar, and 12 extra pixels of left offset.
    int i1= (Config.screenWidth - j >> 1) + ((j % 50) >> 1);
    g.setColor(0xFFFFFF);
    g.drawRect(i1, i, k * 50, 3);
    g.fillRect(i1, i, l, 3);

    // The outer box reaches 15 pixels past the bar on each side and is 40 pixels high, starting 30
    // pixels above the bar.
    g.drawRect(i1 - 15, i - 30, k * 50 + 2 * 15, 40);
    drawSoftKeys(g, -1, -1, GameConstants.soundEnabled);
  }

  /**
   * Resets the title page, cursor and scroll, loads the title images and starts looping sound 0.
   */
  private static void loadMenuImages()
  {
    screenState = 0;
    titleCursor = 0;
    creditsScroll = 0;
    active = false;
    // All loads share one try, so an exception stops the remaining loads and leaves those slots
    // null.
    try {
      // The soft-key glyphs and frame tiles loaded here are the same slots updateStory loads again
      // for play.
      uiImages[11] = ImageLoader.load("softkey" + Config.imageExtension, Config.cacheFiles, 0, 0);
      // The title's pages and prompts are framed with the same tiles as the game's.
      uiImages[24] = ImageLoader.load("topic_frame" + Config.imageExtension, Config.cacheFiles, 0, 0);
      uiImages[31] = ImageLoader.load("topic_frame_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
      uiImages[32] = ImageLoader.load("topic_frame_2" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[0] = ImageLoader.load("menu_bg" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[5] = ImageLoader.load("foreword" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[6] = ImageLoader.load("foreword_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[7] = ImageLoader.load("foreword_2" + Config.imageExtension, Config.cacheFiles, 0, 0);

      menuImages[8] = ImageLoader.load("foreword_3" + Config.imageExtension, Config.cacheFiles, 0, 0);

      menuImages[4] = ImageLoader.load("menu_string" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[1] = ImageLoader.load("copyright" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[2] = ImageLoader.load("title_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
      menuImages[3] = ImageLoader.load("title_2" + Config.imageExtension, Config.cacheFiles, 0, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // With the volume at 0 this only stores sound 0 in pausedSound, and setVolume starts it when
    // the volume is raised.
    playSound(0, true);
  }

  /**
   * Leaves the title: closes the title music player and drops every menu image before System.gc.
   */
  private static void leaveDialog() {
    releaseSound(0);
    for (int i = 0; i < menuImages.length; i++)
      menuImages[i] = null;
    System.gc();
  }

  /**
   * Runs one title update for the current screenState: page 0 handles the cursor, the selection
   * and the cheat sequence; text and volume pages return to page 0 on a continue press; pages 4, 6
   * and 11 run the new-game flow into the story loader.
   */
  private void updateMenu()
  {
    // Left and right move the cursor; both can be read in the same update as the confirm check
    // below.
    if (screenState == 0) {
      // titleCursor wraps within 0..5 in both directions.
      if (isKeyPressed(MASK_LEFT))
      {
        titleCursor -= 1;
        if (titleCursor < 0)
          titleCursor = 5;
      }
      else if (isKeyPressed(MASK_RIGHT))
      {
        titleCursor += 1;
        if (titleCursor > 5) {
          titleCursor = 0;
        }
      }

      if (isConfirmPressed()) {
        if (titleCursor == 0)
        {
          // A new game sets a default name and shows a prompt with it; on page 4, choice 0 starts
          // the game and choice 1 opens the name editor.
          playerName = "焦峰";

          activeMenu.showPrompt(playerName, GameConstants.promptTexts[2]);
          screenState = 4;
        } else {
          if (titleCursor == 1)
          {
            // A readable save sets active, so updateStory resumes instead of starting a new game;
            // otherwise page 5 shows a message until the menu closes.
            boolean flag = loadProgress();
            if (flag)
            {
              active = true;
              setState((byte)7);
            }
            else
            {
              activeMenu.showMessage(GameConstants.promptTexts[1]);
              screenState = 5;
            }
          }
          else if (titleCursor == 2)
          {
            screenState = 2;
          }
          else if (titleCursor == 3)
          {
            // Help and info text are wrapped 8 pixels narrower than the screen to fit the tiled
            // frame.
            setDialog(HELP_TEXT, Config.screenWidth - 8);

            screenState = 1;
          }
          else if (titleCursor == 4)
          {
            setDialog("客服电话：000-00000000|客服邮箱：support@studio.example|开发商:SAMPLE-STUDIO", Config.screenWidth - 8);

            screenState = 3;
          }
          else if (titleCursor == 5) {
            exitGame();
          } else if (titleCursor == 6)
          {
            try
            {
              exitGame();
              midlet.platformRequest("http://games.example/game/idx.do?");
            }
            catch (Exception e)
            {
            }
          }
        }
      }

      // A press that matches the next cheat key advances and returns before the reset below, so
      // only a wrong key restarts the sequence; the confirm handling above runs first in the same
      // update.
      if (isKeyPressed(cheatKeyMasks[cheatIndex]))
      {
        cheatIndex += 1;
        if (cheatIndex != cheatKeyMasks.length) {
          return;
        }

        System.out.println("cheat");
        // Completing the sequence turns on cheatMode, replaces the default name and starts the
        // sequence over.
        cheatMode = true;
        if (cheatMode) {
          playerName = "阿甲";
        }
        cheatIndex = 0;
        return;
      }
      // Any other key press breaks the sequence.
      if (!isAnyKeyPressed())
        return;
      cheatIndex = 0;
      return;
    }if (screenState == 1) {
      // Dialog pages scroll with up and down and leave on a continue press through the screenState
      // = 0 at the end.
      updateDialogScroll();
      if (!isContinuePressed())
        return;
    } else if (screenState == 2) {
      // Volume changes apply at once through setVolume; a continue press returns to the title.
      adjustVolume();
      if (!isContinuePressed())
        return;
    } else if (screenState == 3) {
      updateDialogScroll();
      if (!isContinuePressed())
        return;
    } else {
      if (screenState == 4)
      {
        // creditsScroll 0 means the prompt menu is active; 1 means the TextBox is open and
        // inputText is awaited.
        if (creditsScroll == 0) {
          activeMenu.update();
          // Status 0 means a choice has been made; any other status keeps the prompt open.
          if (MenuScreen.getStatus() != 0)
            return;
          int index = MenuScreen.getChoice();
          if (index == 0) {
            // Starting: active false makes updateStory call newGame, and the first intro text is
            // wrapped for page 6.
            active = false;

            Controller.showPopup("\u56e0\u5927\u5b8b\u8150\u8d25\u65e0\u80fd\uff0c\u5916\u654c\u7a81\u53a5\u80e1\u4eba\u5165\u4fb5\u4e4b\u540e\uff0c\u5a01\u80c1\u6c74\u5dde\u7684\u5b89\u5168\uff0c\u5927\u5b8b\u671d\u5ef7\u505a\u51fa\u9000\u6b65\uff0c\u628a\u90fd\u57ce\u8fc1\u81f3\u676d\u5dde\u3002\u540e\u5927\u5b8b\u65f6\u671f\u5148\u7956\u7acb\u56fd\uff0c\u9a71\u9664\u4e86\u6e56\u4eba\uff0c\u521b\u7acb\u4e86\u5927\u534e\u671d\u3002\u8d54\u90fd\u6c74\u5dde\u4e4b\u803b\uff0c\u65e0\u4eba\u80fd\u5fd8\u3002",
                null, Config.screenWidth - 10);
            screenState = 6;
            return;
          }
          if (index == 1)
          {
            // Opens a TextBox of at most 3 characters with constraint 0, which is any text;
            // commandAction fills inputText when it closes.
            showTextBox(GameConstants.promptTexts[3], playerName, 3, 0);

            creditsScroll = 1;
            return;
          }

          // Any other choice returns to the title page.
          screenState = 0;
          return;
        }

        // inputText stays null while the TextBox is open, so this waits until commandAction has
        // set it.
        if ((creditsScroll != 1) || (inputText == null))
          return;

        // A blank entry keeps the previous name; the prompt then shows again with the result.
        if (inputText.trim().length() > 0) {
          playerName = inputText;
        }
        activeMenu.showPrompt(playerName, GameConstants.promptTexts[2]);

        creditsScroll = 0;
        return;
      }

      if (screenState == 6)
      {
        // Page 6 scrolls one pixel per update, five while a speed-up key is held; paintScreen
        // moves on to page 11 once the text has scrolled out.
        creditsScroll += 1;
        if ((isKeyHeld(MASK_FIRE)) || (isKeyHeld(MASK_DOWN)) || (isKeyHeld(MASK_UP)) || ((mirrorSoftKeys) && (isKeyHeld(MASK_LEFT_SOFT))) || ((!mirrorSoftKeys) && (isKeyHeld(MASK_RIGHT_SOFT))))
        {
          // While a speed-up key is held, the continue check below is skipped.
          creditsScroll += 4;
          return;
        }

        // A continue press skips ahead to the second text, which is wrapped for page 11.
        if (!isContinuePressed())
          return;
        Controller.showPopup("\u534e\u666f\u6751\u662f\u5927\u534e\u6c5f\u5357\u676d\u5dde\u57ce\u90ca\u5916\u6709\u540d\u7684\u65c5\u6e38\u5723\u5730\uff0c\u6751\u5b50\u4e2d\u7684\u7384\u6b66\u6e56\u66f4\u662f\u666f\u81f4\u751a\u7f8e\u3002\u8fd9\u5929\uff0c\u7384\u6b66\u6e56\u6ce2\u5149\u7cbc\u7cbc\uff0c\u65e0\u6570\u624d\u5b50\u4f73\u4eba\u7684\u4f73\u8bdd\u6b63\u5728\u6b64\u5904\u4e0a\u6f14\u3002\u53ea\u662f\uff0c\u5317\u65b9\u6218\u706b\u518d\u6b21\u6765\u4e34\uff0c\u8fd9\u4e9b\u6240\u8c13\u7684\u624d\u5b50\u4f73\u4eba\u2026\u2026\u6b63\u5370\u8bc1\u4e86\u201d\u5317\u8c7a\u72fc\uff0c\u5357\u624d\u5b50\u201c\u7684\u7f8e\u540d\u3002",
            null, Config.screenWidth - 10);

        screenState = 11;
        creditsScroll = 0;
        return;
      }

      if (screenState == 11)
      {
        creditsScroll += 1;
        if ((isKeyHeld(MASK_FIRE)) || (isKeyHeld(MASK_DOWN)) || (isKeyHeld(MASK_UP)) || ((mirrorSoftKeys) && (isKeyHeld(MASK_LEFT_SOFT))) || ((!mirrorSoftKeys) && (isKeyHeld(MASK_RIGHT_SOFT))))
        {
          creditsScroll += 4;
          return;
        }

        if (!isContinuePressed())
          return;
        // Leaving the second text starts the story loader (state 7).
        setState((byte)7);
        return;
      }if (screenState == 5)
      {
        // Pages 5 and 7 return to the title once the menu reports status 0.
        activeMenu.update();
        if (MenuScreen.getStatus() != 0)
          return;
      } else if (screenState == 7)
      {
        activeMenu.update();
        if (MenuScreen.getStatus() != 0)
          return;
      } else {
        // Page 10 behaves like a text page; any other page, such as 8, stays as it is.
        if (screenState != 10)
          return;
        updateDialogScroll();
        if (!isContinuePressed())
          return;
      }
    }
    // Only pages that have finished reach this line, and all of them return to the main title
    // page.
    screenState = 0;
  }

    /**
     * The story loader reuses the intro's loading screen, so its bar follows stageTimer from 8 to
     * 50 again.
     */
    private void paintFrame(Graphics graphics) {
        drawLoadingScreen(graphics);
    }

  /**
   * Page 5 is the title screen with activeMenu drawn over it. Pages 4, 5, 7 and 8 need activeMenu to be
   * non-null. Unknown pages return before the soft keys are drawn.
   */
  private static void paintScreen( Graphics screenGraphics) {
        // Pages 0 and 5 share the animated title; page 5 only adds the menu on top.
        if (screenState == 0 || screenState == 5) {

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            // Title screen (page 0), with the menu drawn on top on page 5

            if (menuImages[0] != null) {
                screenGraphics.drawImage(menuImages[0], Config.screenWidth - menuImages[0].getWidth() >> 1, 0, Graphics.LEFT | Graphics.TOP);
            }

            // drawSnow moves the flakes as it paints them, so the snow advances once per title
            // paint.
            drawSnow(screenGraphics);
            // Scrolling strip at the bottom
            if (menuImages[3] != null) {
                int stripW = 36, stripH = 44;
                // Enough 36-pixel tiles to cover the width plus a spare, so the strip shows no gap
                // while it shifts: a 240-pixel screen gives 8 tiles.
                int tiles = ((Config.screenWidth + stripW) / stripW + 1);
                // offX advances 3 pixels per frame modulo 37; the bottom copy moves right as it
                // grows.
                int offX = (BaseScreen.frameCount * 3) % (stripW + 1);
                for (int i = 0; i < tiles; i++)
                    screenGraphics.drawImage(menuImages[3], -stripW + i * stripW + offX, Config.screenHeight - stripH, Graphics.LEFT | Graphics.TOP);
                // A second copy, drawn with transform 1, runs along the top of the screen and
                // moves left as offX grows.
                for (int i = 0; i < tiles; i++)
                    BaseScreen.drawRegion(screenGraphics, menuImages[3], 0, 0,
                            stripW, stripH, 1, i * stripW - offX, 0, Graphics.LEFT | Graphics.TOP);
            }

            // Draw player
            if (menuImages[1] != null) {
                screenGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                screenGraphics.drawImage(menuImages[1],
                        Config.screenWidth - menuImages[1].getWidth() >> 1,
                        Config.screenHeight - menuImages[1].getHeight() - 2,
                        Graphics.LEFT | Graphics.TOP);
            }

            // Two-frame sprite shown at a random spot
            if (menuImages[2] != null) {
                Image ball = menuImages[2];
                // Five-call cycle: phase 0 picks a new spot, phases 2 and 3 draw the first 11x11
                // frame, phase 4 draws the second, and the step after 4 draws nothing. ballX
                // and ballY serve as the x and y of the sprite.
                if (ballFrame == 0) {
                    ballX = (short) Controller.randomInt(111, 241);
                    ballY = (short) Controller.randomInt(166, 206);
                    ballFrame = 1;
                } else {
                    ballFrame++;
                    if (ballFrame > 4) ballFrame = 0;
                    if (ballFrame == 2 || ballFrame == 3) {
                        drawImageClipped(screenGraphics, ball, ballX, ballY, 0, 0, 11, 11);
                    } else if (ballFrame == 4) {
                        drawImageClipped(screenGraphics, ball, ballX, ballY, 11, 0, 11, 11);
                    }

                }
            }

            // "Press" prompt
            screenGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            screenGraphics.setColor(0xFFFFFF);
            int pressX = Config.screenWidth / 2;
            // The entry row sits 36 pixels above the bottom of the screen.
            int pressY = Config.screenHeight - 28 - 8;

            // Draw the highlighted entry from the strip
            drawImageClipped(screenGraphics, menuImages[4],
                    pressX - 30, pressY, 0, titleCursor * 16, 64, 16);
            screenGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            // Both arrows point away from the entry and move outward by 0 to 3 pixels as
            // frameCount advances.
            drawArrow(screenGraphics, pressX - 63 + 10 - (BaseScreen.frameCount & 3), pressY + (Controller.fontHeight >> 1) - 3,
                    6, 0, 0xFFFFFF);
            drawArrow(screenGraphics, pressX + 55 + (BaseScreen.frameCount & 3), pressY + (Controller.fontHeight >> 1) - 3,
                    2, 0, 0xFFFFFF);

            drawSoftKeys(screenGraphics, 0, -1, GameConstants.soundEnabled);

            // Page 5 draws the menu last so it covers the title.
            if (screenState == 5) activeMenu.paint(screenGraphics);
            return;
        }
        int skType;
        boolean showShadow;

        // Text pages share one layout: a frame with a 4-pixel margin, a centred title, and the
        // text below it. The help page leaves 10 more pixels free at the bottom.
        if (screenState == 1) {
            // Instruction screen
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            int dx = 0, dy = 0, dw = Config.screenWidth - 8, dh = Config.screenHeight - 8;
            drawTiledFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            drawText(screenGraphics, GameConstants.menuLabels[3], Config.screenWidth >> 1,
                    dy + 4 + Controller.lineGap, Graphics.HCENTER | Graphics.TOP, false);

            // Text starts below the title line: the 4-pixel margin, then the font height plus two
            // line gaps.
            int contentY = dy + 4 + (Controller.fontHeight + (Controller.lineGap << 1));
            drawDialog(screenGraphics, dx + 4, contentY, dw, dh - (Controller.fontHeight + (Controller.lineGap << 1)) - 10);

            skType = -1;
            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 2) {
            // Music volume screen
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            int dx = 0, dy = 0, dw = Config.screenWidth - 8, dh = Config.screenHeight - 8;
            drawTiledFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            drawText(screenGraphics, GameConstants.menuLabels[2], Config.screenWidth >> 1,
                    dy + 4 + Controller.lineGap, Graphics.HCENTER | Graphics.TOP, false);

            // The volume bar is centred on the screen.
            drawVolumeBar(screenGraphics, Config.screenWidth >> 1, Config.screenHeight >> 1);

            skType = -1;
            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 3) {
            // Info screen
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            int dx = 0, dy = 0, dw = Config.screenWidth - 8, dh = Config.screenHeight - 8;
            drawTiledFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            drawText(screenGraphics, GameConstants.menuLabels[4], Config.screenWidth >> 1,
                    dy + 4 + Controller.lineGap, Graphics.HCENTER | Graphics.TOP, false);

            int contentY = dy + 4 + (Controller.fontHeight + (Controller.lineGap << 1));
            drawDialog(screenGraphics, dx + 4, contentY, dw, dh - (Controller.fontHeight + (Controller.lineGap << 1)));

            skType = -1;
            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 4) {
            // Menu
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            activeMenu.paint(screenGraphics);

            // Pages that show activeMenu pass button 0 for the confirm side; text pages pass -1
            // and show no confirm label.
            skType = 0;

            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 6) {
            // Scrolling story text, first part
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            int midY = Config.screenHeight / 2;
            int topOffset = 0;
            int lineHeight = Controller.fontHeight + Controller.lineGap;

            if (menuImages[5] != null) {
                screenGraphics.drawImage(menuImages[5], Config.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                topOffset += menuImages[5].getHeight() + 2;
            }

            screenGraphics.setClip(0, topOffset, Config.screenWidth, Config.screenHeight - topOffset);

            // Same scroll and fade as paintMessage, except the band starts below the header image
            // instead of a fixed margin.
            int baseY = Config.screenHeight - Controller.fontHeight - (Config.screenHeight - midY >> 1);
            int scrollY = creditsScroll;
            int j = 0;
            for (int i = 0; i < Controller.messageLines.length; i++) {
                int colorStart, colorEnd, offset;

                // Lines reaching the top edge fade out
                if (baseY - scrollY < topOffset + lineHeight) {
                    colorStart = 0;
                    colorEnd = 0xFFFFFF;
                    offset = scrollY - (baseY - (topOffset + lineHeight));
                } else {
                    colorStart = 0xFFFFFF;
                    colorEnd = 0;
                    offset = scrollY;
                }
                int p = Controller.fadeColor(colorStart, colorEnd, offset, lineHeight);
                screenGraphics.setColor(p);
                screenGraphics.drawString(Controller.messageLines[i], Config.screenWidth >> 1,
                        baseY - scrollY, Graphics.HCENTER | Graphics.TOP);
                scrollY -= lineHeight;
            }

            // When page 6's text has fully scrolled, the second text is wrapped and the page
            // switches to 11 from paint, just as a continue press does in updateMenu.
            if (creditsScroll > Controller.messageLines.length * lineHeight + (baseY - topOffset) - lineHeight) {
                Controller.showPopup("\u534e\u666f\u6751\u662f\u5927\u534e\u6c5f\u5357\u676d\u5dde"
                           + "\u57ce\u90ca\u5916\u6709\u540d\u7684\u65c5\u6e38"
                           + "\u5723\u5730\uff0c\u6751\u5b50\u4e2d\u7684\u7384"
                           + "\u6b66\u6e56\u66f4\u662f\u666f\u81f4\u751a\u7f8e"
                           + "\u3002\u8fd9\u5929\uff0c\u7384\u6b66\u6e56\u6ce2"
                           + "\u5149\u7cbc\u7cbc\uff0c\u65e0\u6570\u624d\u5b50"
                           + "\u4f73\u4eba\u7684\u4f73\u8bdd\u6b63\u5728\u6b64"
                           + "\u5904\u4e0a\u6f14\u3002\u53ea\u662f\uff0c\u5317"
                           + "\u65b9\u6218\u706b\u518d\u6b21\u6765\u4e34\uff0c"
                           + "\u8fd9\u4e9b\u6240\u8c13\u7684\u624d\u5b50\u4f73"
                           + "\u4eba\u2026\u2026\u6b63\u5370\u8bc1\u4e86\u201d"
                           + "\u5317\u8c7a\u72fc\uff0c\u5357\u624d\u5b50\u201c"
                           + "\u7684\u7f8e\u540d\u3002", null, Config.screenWidth - 10);
                screenState = 11;
                creditsScroll = 0;
            }

            skType = 0;

            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 11) {
            // Scrolling story text, second part
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            int midY = Config.screenHeight / 2;
            int topOffset = 0;
            int lineHeight = Controller.fontHeight + Controller.lineGap;

            if (menuImages[6] != null) {
                screenGraphics.drawImage(menuImages[6], Config.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                topOffset += menuImages[6].getHeight() + 2;
            }

            screenGraphics.setClip(0, topOffset, Config.screenWidth, Config.screenHeight - topOffset);

            int baseY = Config.screenHeight - Controller.fontHeight - (Config.screenHeight - midY >> 1);
            int scrollY = creditsScroll;
            int j = 0;
            for (int i = 0; i < Controller.messageLines.length; i++) {
                int colorStart, colorEnd, offset;

                if (baseY - scrollY < topOffset + lineHeight) {
                    colorStart = 0;
                    colorEnd = 0xFFFFFF;
                    offset = scrollY - (baseY - (topOffset + lineHeight));
                } else {
                    colorStart = 0xFFFFFF;
                    colorEnd = 0;
                    offset = scrollY;
                }
                int p = Controller.fadeColor(colorStart, colorEnd, offset, lineHeight);
                screenGraphics.setColor(p);
                screenGraphics.drawString(Controller.messageLines[i], Config.screenWidth >> 1,
                        baseY - scrollY, Graphics.HCENTER | Graphics.TOP);
                scrollY -= lineHeight;
            }

            // The end of page 11 starts the story loader.
            if (creditsScroll > Controller.messageLines.length * lineHeight + (baseY - topOffset) - lineHeight) {
                setState((byte) 7);
                creditsScroll = 0;
            }

            skType = 0;

            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 7) {
            // Vote screen
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawString("\u514d\u8d39\u6295\u7968",
                    Config.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
            activeMenu.paint(screenGraphics);

            skType = 0;

            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 8) {
            // Menu on a black background
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            activeMenu.paint(screenGraphics);

            skType = 0;

            showShadow = GameConstants.soundEnabled;

        } else if (screenState == 10) {
            // Dialog without a title
            screenGraphics.setColor(168, 136, 64);
            screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

            int dx = 0, dy = 0, dw = Config.screenWidth - 8, dh = Config.screenHeight - 8;
            drawTiledFrame(screenGraphics, dx + 4, dy + 4, dw, dh);

            screenGraphics.setColor(0xFFFFFF);

            int contentY = dy + 4 + (Controller.fontHeight + (Controller.lineGap << 1));
            drawDialog(screenGraphics, dx + 4, contentY,
                    dw, dh - (Controller.fontHeight + (Controller.lineGap << 1)));

            skType = -1;
            // Page 10 always draws its soft keys in icon mode, whatever soundEnabled is.
            showShadow = false;

        } else {
            // Other pages draw nothing
            return;
        }

        // skType and showShadow were set by whichever page ran; the last argument is drawSoftKeys'
        // text mode.
        drawSoftKeys(screenGraphics, skType, 1, showShadow);
    }
  private static void enterStory() {
        // Starts at 8 so updateStory's first step falls on 10 after two updates.
        stageTimer = 8;
    }
   /**
    * Runs one loading step per call so the work is spread over frames. stageTimer is
    * pre-incremented, and each step adds 9 so the next call lands on the next multiple of ten (10,
    * 20, 30, 40, 50).
    */
   private void updateStory() {
        switch (++stageTimer) {
            case 10: {
                try {
                    // Every HUD and icon image loads in one try; an exception leaves the later
                    // slots null.
                    uiImages[1] = ImageLoader.load("num" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[30] = ImageLoader.load("uinum" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[2] = ImageLoader.load("english" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[3] = ImageLoader.load("item_0" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[4] = ImageLoader.load("item_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[26] = ImageLoader.load("item_2" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[33] = ImageLoader.load("shortkey_num_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[6] = ImageLoader.load("item_num" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[7] = ImageLoader.load("shadow_0" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[8] = ImageLoader.load("statusbar" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[27] = ImageLoader.load("status_hp" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[29] = ImageLoader.load("status_exp" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[34] = ImageLoader.load("status_mp" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[28] = ImageLoader.load("shortkey_num" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[9] = ImageLoader.load("status_num" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[21] = ImageLoader.load("pointtip" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[10] = ImageLoader.load("press" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[17] = ImageLoader.load("hitnum" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[19] = ImageLoader.load("hitnum_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[18] = ImageLoader.load("hitnumeffect" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[20] = ImageLoader.load("critical" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[5] = ImageLoader.load("skills" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[12] = ImageLoader.load("equip_0" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[13] = ImageLoader.load("equip_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[14] = ImageLoader.load("equip_2" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[15] = ImageLoader.load("equip_3" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[16] = ImageLoader.load("equip_4" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[22] = ImageLoader.load("status_hit" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[23] = ImageLoader.load("status_hitnum" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[24] = ImageLoader.load("topic_frame" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[31] = ImageLoader.load("topic_frame_1" + Config.imageExtension, Config.cacheFiles, 0, 0);
                    uiImages[32] = ImageLoader.load("topic_frame_2" + Config.imageExtension, Config.cacheFiles, 0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                stageTimer += 9;
                return;
            }
            case 20: {
                // World.layers must be at least as long as GameConstants.animationFiles; null
                // entries are skipped.
                for (int i = 0; i < GameConstants.animationFiles.length; i++) {
                    if (World.layers[i] != null) {
                        World.layers[i].build();
                    }
                }
                stageTimer += 9;
                return;
            }
            case 30:
                // active was set on the title page by a successful load.
                if (active) {
                    resumeGame();
                } else {
                    newGame();
                }
                stageTimer += 9;
                return;
            case 40:
                stageTimer += 9;
                return;
            case 50:
                // Final step. stageTimer stays past 50, so later calls fall through to default and
                // do nothing.
                setState((byte) 8);
                break;
            default:
                break;
        }
    }
   /**
    * Rebuilds every derived stat from scratch, so calling it again after any change to level,
    * points, gear, gems, skills or buffs gives the same values as a fresh start. It also cuts the
    * player's HP down to the new maximum.
    */
   public static void recalcStats() {
        maxMp = 1;
        attack = 0;
        defense = 0;
        agility = 0;
        critRate = 20;
        critDamage = 100;
        expBonus = 0;
        dropBonus = 0;
        lifeSteal = 0;
        // Max HP starts at 300 and grows 30 per level: level 5 gives 420 before defence and gear.
        int maxHp = 300 + 30 * (level - 1);
        // Max MP grows 20 per level from 200, so level 5 gives 280. addExp and syncHp
        // copy it into mp.
        maxMp = (short) (200 + 20 * (level - 1));
        attack += baseStrength;
        defense += baseDefense;
        // Each base defence point adds 20 HP, so the starting 8 adds 160.
        maxHp += (short) (baseDefense * 20);
        agility += baseAgility;
        // Technique adds straight to crit rate, unscaled; the gear, gem and skill crit bonuses below
        // are multiplied by 10.
        critRate += baseTechnique;
        critDamage += baseTechnique;
        for (int i = 0; i < equipped.length; i++) {
            int equipId = equipped[i][0];
            // A gear id of -1 marks an empty slot, and its gem fields are then ignored. equipData
            // holds 9 entries per gear id, and fields 1 to 7 are read here.
            if (equipId != -1) {
                attack += Config.equipData[equipId * 9 + 1];
                defense += Config.equipData[equipId * 9 + 2];
                agility += Config.equipData[equipId * 9 + 3];
                critRate += Config.equipData[equipId * 9 + 4] * 10;
                critDamage += Config.equipData[equipId * 9 + 5];
                maxHp += Config.equipData[equipId * 9 + 6];
                maxMp += Config.equipData[equipId * 9 + 7];
                for (int j = 1; j < 4; j++) {
                    int gemId = equipped[i][j];
                    // Gem fields 1 to 3 hold gem ids, with -1 for an empty socket. itemData holds
                    // 3 entries per gem, and only field 1 (the amount) is used. Types outside 2 to
                    // 12 add nothing.
                    if (gemId != -1) {
                        int gemType = Config.itemType(gemId);
                        if (gemType == 2) {
                            maxHp += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 3) {
                            maxMp += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 4) {
                            attack += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 5) {
                            defense += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 6) {
                            agility += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 7) {
                            critRate += Config.itemData[gemId * 3 + 1] * 10;
                        } else if (gemType == 8) {
                            critDamage += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 9) {
                            attack += Config.itemData[gemId * 3 + 1];
                            defense += Config.itemData[gemId * 3 + 1];
                            agility += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 10) {
                            dropBonus += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 11) {
                            expBonus += Config.itemData[gemId * 3 + 1];
                        } else if (gemType == 12) {
                            lifeSteal += Config.itemData[gemId * 3 + 1];
                        }
                    }
                }
            }
        }
        // skillLevels[k] is the learned level of skill k, with 0 meaning not learned. skillValues
        // holds 9 levels per skill, so skill k at level n reads skillValues[9*k + n - 1]. For
        // example, skill 5 at level 3 reads index 47.
        if (GameConstants.skillLevels[0] > 0) {
            maxHp += GameConstants.skillValues[GameConstants.skillLevels[0] - 1];
        }
        if (GameConstants.skillLevels[1] > 0) {
            maxMp += GameConstants.skillValues[9 + GameConstants.skillLevels[1] - 1];
        }
        if (GameConstants.skillLevels[5] > 0) {
            attack += GameConstants.skillValues[45 + GameConstants.skillLevels[5] - 1];
        }
        if (GameConstants.skillLevels[6] > 0) {
            defense += GameConstants.skillValues[54 + GameConstants.skillLevels[6] - 1];
        }
        if (GameConstants.skillLevels[7] > 0) {
            agility += GameConstants.skillValues[63 + GameConstants.skillLevels[7] - 1];
        }
        // World.player must be an Enemy here, or the cast throws. The percentage buffs apply only
        // while buffTime is not -1, and only the one whose number matches buffSkill.
        Enemy e = (Enemy) World.player;
        if (e.buffTime != -1) {
            if (GameConstants.skillLevels[8] > 0 && e.buffSkill == 8) {
                // Percent buffs act on the totals summed above: attack 50 with a table value of 20
                // becomes 60.
                attack += attack * GameConstants.skillValues[72 + GameConstants.skillLevels[8] - 1] / 100;
            }
            if (GameConstants.skillLevels[9] > 0 && e.buffSkill == 9) {
                defense += defense * GameConstants.skillValues[81 + GameConstants.skillLevels[9] - 1] / 100;
            }
            if (GameConstants.skillLevels[10] > 0 && e.buffSkill == 10) {
                agility += agility * GameConstants.skillValues[90 + GameConstants.skillLevels[10] - 1] / 100;
            }
            if (GameConstants.skillLevels[11] > 0 && e.buffSkill == 11) {
                critRate += GameConstants.skillValues[99 + GameConstants.skillLevels[11] - 1] * 10;
            }
        }
        // HP above the new maximum is cut down; HP below it is not raised.
        World.player.maxHp = maxHp;
        if (World.player.hp > maxHp) {
            World.player.hp = maxHp;
        }
        // For agility 50, hitChance gives 33.
        evasion = (short) hitChance(agility);
    }
   private static void updateExpThreshold() {
        // Level 1 needs 100 XP and level 4 needs 700.
        expToNextLevel = 100 + 50 * level * (level - 1);
    }
   /**
    * Returns points / (points + 100) as a percent, using a 10000 scale for precision in integer
    * maths: 100 points give 50 and 300 give 75. Valid while points x 1000000 fits an int, that is
    * up to 2147.
    */
   private static int hitChance(int points) {
        return ((points * 10000) * 100 / (points + 100)) / 10000;
    }
   /**
    * At most one level is gained per call, and experience restarts at 0 rather than keeping the
    * excess: 250 XP against a 200 threshold leaves 0.
    */
   private static void addExp(int exp) {
        experience += exp;
        if (experience >= expToNextLevel) {
            level++;
            experience = 0;
            // Threshold and stats update before HP and MP are filled, so the fill uses the new
            // maximums.
            updateExpThreshold();
            recalcStats();
            // One effect spawns at the player before the refill and another after it.
            World.spawn(-1, -1, -4, 0, 0, -32752, 0, World.player.posX, World.player.posY);
            skillPoints++;
            statPoints += 3;
            World.player.hp = World.player.maxHp;
            mp = maxMp;
            World.spawn(-1, -1, 5, 0, 0, -32752, 0, World.player.posX, World.player.posY);
            // Asks paintGame for a one-frame white flash.
            paused = true;
        }
    }
   /**
    * Fills HP and MP to their current maximums; recalcStats must run first if those may be stale.
    */
   public static void syncHp() {
        World.player.hp = World.player.maxHp;
        mp = maxMp;
    }
   /**
    * x and y are the slot centre: the icon's top-left is 8 pixels up and left, and a count above 1
    * has its bottom-right corner 8 pixels down and right.
    */
   public static void drawItemSlot(Graphics screenGraphics, int x, int y, int menuIndex) {
        int itemId = bag.itemAt(menuIndex);
        int count = bag.countAt(menuIndex);
        if (itemId != -1) {
            drawItemIcon(screenGraphics, x - 8, y - 8, itemId);
            if (count > 1) {
                drawNumber(screenGraphics, x + 8, y + 8, count);
            }
        }
    }

      /**
       * Clips to 16x16 and shifts a sprite strip so that only one cell shows. Types 0 and 1 use
       * column id. Other types use column (id-8)/4, so ids 12..15 share column 1 (16 px).
       */
      public static void drawItemIcon(Graphics g, int xx, int yy, int id) {
            // The 16 x 16 clip shows one cell; the caller's clip is replaced.
            g.setClip(xx, yy, 16, 16);
            int type;
            if ((type = Config.itemType(id)) == 0 || type == 1) {
                  g.drawImage(uiImages[3], xx - id * 16, yy, Graphics.LEFT | Graphics.TOP);
            } else if (type == 13) {
                  // Type 13 items draw uiImages[26] unshifted, so they all share one icon.
                  g.drawImage(uiImages[26], xx, yy, Graphics.LEFT | Graphics.TOP);
            } else {
                  g.drawImage(uiImages[4], xx - (id - 8) / 4 * 16, yy,
                        Graphics.LEFT | Graphics.TOP);
            }
      }

      /**
       * Draws 0..99 from the 5x7 digit strip uiImages[6]. xx and yy are the bottom-right corner. For
       * example, 47 draws a 4 (strip shifted 20 px) left of a 7 (shifted 35 px).
       */
      private static void drawNumber(Graphics g, int xx, int yy, int value) {
            // Moves from the bottom-right corner to the top-left of the ones digit.
            xx = xx - 5;
            yy = yy - 7;


            if (value < 10) {
                  g.setClip(xx, yy, 5, 7);
                  g.drawImage(uiImages[6], xx - value * 5, yy, Graphics.LEFT | Graphics.TOP);
            } else {
                  g.setClip(xx - 5, yy, 5, 7);
                  g.drawImage(uiImages[6], xx - 5 - value / 10 * 5, yy,
                        Graphics.LEFT | Graphics.TOP);
                  g.setClip(xx, yy, 5, 7);
                  g.drawImage(uiImages[6], xx - value % 10 * 5, yy, Graphics.LEFT | Graphics.TOP);
            }


      }

      /**
       * Removes the entry at bag index only when applyItem reports it used, then refreshes the
       * quick-key counts either way.
       */
      public static void useItem(final int index) {
            int id = -1;
            boolean isUsed;
            if ((id = bag.itemAt(index)) != -1) {
                  if (isUsed = applyItem(id)) {
                        bag.removeAt(index);
                  }
            }
            // Counts on the item keys follow the bag after every use.
            refreshItemSlots();
      }

    /**
     * Types 0 and 1 restore HP and MP by the value at itemData[id * 3 + 1] and count as used even
     * when that value is 0; every other type returns false and stays in the bag.
     */
    private static boolean applyItem(final int id) {
        short amount;
        switch (Config.itemType(id)) {
              case 0 :
                    if ((amount = Config.itemData[id * 3 + 1]) != 0) {
                          // HP goes through addHp.
                          World.player.addHp(amount);
                    }
                    break;
              case 1 :
                    if ((amount = Config.itemData[id * 3 + 1]) != 0) {
                          // Restores mp, capped at maxMp.
                          mp += amount;
                          if (mp > maxMp) {
                                mp = maxMp;
                          }
                    }
                    break;
              default :
                    return false;

        }
        return true;
    }


      /**
       * Marks all 30 rows empty, not just the usable ones.
       */
      private static void clearEquipBag() {
            for (int i = 0; i < equipBag.length; i++) {
                  equipBag[i][0] = -1;
                  equipBag[i][1] = -1;
                  equipBag[i][2] = -1;
                  equipBag[i][3] = -1;
            }
      }

      /**
       * Only the first GameConstants.equipBagSize rows are searched, not the whole array. Returns
       * false when none of them is free.
       */
      public static boolean addEquipment(int equipId) {
            // The first free usable row gets the id and empty sockets.
            for (int i = 0; i < GameConstants.equipBagSize; i++) {
                  if (equipBag[i][0] == -1) {
                        equipBag[i][0] = equipId;
                        equipBag[i][1] = -1;
                        equipBag[i][2] = -1;
                        equipBag[i][3] = -1;
                        return true;
                  }
            }
            return false;
      }

      /**
       * Whole four-int rows move together, so socket gems stay with their gear. Equal ids keep
       * their order, since only a strictly larger id swaps.
       */
      public static void sortEquipBag() {
            int d1 = 0;
            int k1 = 0;
            int d2 = 0;
            int k2 = 0;

            // Bubble sort by id, empty entries (-1) go last
            for (int i = 0; i < equipBag.length; i++) {
                  for (int j = 0; j < equipBag.length - i - 1; j++) {
                        d1 = equipBag[j][0];
                        d2 = equipBag[j + 1][0];
                        if (d1 == -1) {
                              d1 = Integer.MAX_VALUE;
                        }
                        if (d2 == -1) {
                              d2 = Integer.MAX_VALUE;
                        }
                        // -1 was mapped to Integer.MAX_VALUE only for this compare; the rows keep
                        // -1.
                        if (d1 > d2) {
                              k1 = equipBag[j][0];
                              k2 = equipBag[j][1];
                              int k3 = equipBag[j][2];
                              int k4 = equipBag[j][3];
                              equipBag[j][0] = equipBag[j + 1][0];
                              equipBag[j][1] = equipBag[j + 1][1];
                              equipBag[j][2] = equipBag[j + 1][2];
                              equipBag[j][3] = equipBag[j + 1][3];
                              equipBag[j + 1][0] = k1;
                              equipBag[j + 1][1] = k2;
                              equipBag[j + 1][2] = k3;
                              equipBag[j + 1][3] = k4;
                        }
                  }
            }
      }

      /**
       * act is one equipment row: [0] equip id, [1..3] socket states. equipData holds 9 values per
       * equip, and value 8 is the socket count. Each socket is a 4x4 white square along the icon's
       * bottom edge, with a red 2x2 centre when that socket's state is >= 0. For example, with 2
       * sockets the squares start at xx+6 and xx+11.
       */
      public static void drawEquipment(Graphics g, int x, int y, int[] act) {
            if (act[0] == -1) {
                  return;
            } else {
                  drawEquipIcon(g, x, y, act[0]);
            }

            int sockets = 0;
            int xx = x - 8;
            int yy = y - 8;

            // Gear with no sockets draws only the icon.
            if ((sockets = Config.equipData[act[0] * 9 + 8]) > 0) {
                  for (int i = 0; i < sockets; i++) {
                        g.setColor(0xffffff);
                        g.fillRect(xx + 16 - (sockets - i) * 5, yy + 16 - 5, 4,
                              4);
                        g.setColor(act[1 + i] >= 0 ? 0xff0000 : 0);
                        g.fillRect(xx + 16 - (sockets - i) * 5 + 1,
                              yy + 16 - 5 + 1, 2, 2);
                  }
            }
      }


      /**
       * Picks the icon sheet by the equipment's slot from Config.equipSlot and draws one 16 x 16
       * column of it centred on x and y.
       */
      public static void drawEquipIcon(Graphics g, int x, int y, int id) {
            int slot = Config.equipSlot(id);
            Image img = null;
            if (slot == 0) {
                  img = uiImages[12];
            } else if (slot == 1) {
                  img = uiImages[13];
            } else if (slot == 2) {
                  img = uiImages[14];
            } else if (slot == 3) {
                  img = uiImages[15];
            } else if (slot == 4) {
                  img = uiImages[16];
            }

            x = x - 8;
            y = y - 8;
            // x and y are the icon centre; the clip shows a single column of the sheet.
            g.setClip(x, y, 16, 16);
            int firstId = 0;
            // firstId is the first equip entry whose first field equals the slot. Every three
            // consecutive ids from there share one icon column. For example, firstId 10 and id 16
            // give column 2, which is a 32 px shift.
            for (int i = 0; i < Config.equipData.length; i += 9) {
                  if (slot == Config.equipData[i]) {
                        firstId = i / 9;
                        break;
                  }
            }
            g.drawImage(img, x - (id - firstId) / 3 * 16, y, Graphics.LEFT | Graphics.TOP);

      }

      /**
       * Marks all five equipped rows empty.
       */
      private static void clearEquipped() {
            for (int i = 0; i < equipped.length; i++) {
                  equipped[i][0] = -1;
                  equipped[i][1] = -1;
                  equipped[i][2] = -1;
                  equipped[i][3] = -1;
            }
      }

      /**
       * Moves the equipment row at index into equipped at the equip slot of its id. If that slot
       * is taken, the old row goes to the first empty equipment row. Since index is cleared first, a
       * free row always exists. Stats and the weapon image are refreshed even when index was
       * already empty.
       */
      public static void equipFromBag(int index) {
            int id;
            if ((id = equipBag[index][0]) != -1) {
                  int slot = Config.equipSlot(id);
                  if (equipped[slot][0] != -1) {
                        // Swap: the previous entry goes to the first free equipment row
                        int old0 = equipped[slot][0];
                        int old1 = equipped[slot][1];
                        int old2 = equipped[slot][2];
                        int old3 = equipped[slot][3];
                        equipped[slot][0] = id;
                        equipped[slot][1] = equipBag[index][1];
                        equipped[slot][2] = equipBag[index][2];
                        equipped[slot][3] = equipBag[index][3];
                        equipBag[index][0] = -1;
                        equipBag[index][1] = -1;
                        equipBag[index][2] = -1;
                        equipBag[index][3] = -1;
                        // Row index was cleared just above, so the first empty row is at index or
                        // earlier, and the old gear is never lost.
                        for (int i = 0; i < equipBag.length; i++) {
                              if (equipBag[i][0] == -1) {
                                    equipBag[i][0] = old0;
                                    equipBag[i][1] = old1;
                                    equipBag[i][2] = old2;
                                    equipBag[i][3] = old3;
                                    break;
                              }
                        }
                  } else {
                        equipped[slot][0] = id;
                        equipped[slot][1] = equipBag[index][1];
                        equipped[slot][2] = equipBag[index][2];
                        equipped[slot][3] = equipBag[index][3];
                        equipBag[index][0] = -1;
                        equipBag[index][1] = -1;
                        equipBag[index][2] = -1;
                        equipBag[index][3] = -1;
                  }
            }
            recalcStats();
            refreshWeaponImage();
      }

      /**
       * Returns false and leaves the equipped rows unchanged when every usable equipment row (the first
       * GameConstants.equipBagSize, as for addEquipment) is taken. An empty equipped slot copies an
       * all -1 row, so the target row stays free.
       */
      public static boolean unequipToBag(int slot) {
            for (int i = 0; i < GameConstants.equipBagSize; i++) {
                  if (equipBag[i][0] == -1) {
                        equipBag[i][0] = equipped[slot][0];
                        equipBag[i][1] = equipped[slot][1];
                        equipBag[i][2] = equipped[slot][2];
                        equipBag[i][3] = equipped[slot][3];
                        equipped[slot][0] = -1;
                        equipped[slot][1] = -1;
                        equipped[slot][2] = -1;
                        equipped[slot][3] = -1;
                        recalcStats();
                        return true;
                  }
            }
            return false;
      }

      /**
       * Only equipped slot 0 gets an image. Its name is "s" plus id/3, so id 7 loads "s2". When the
       * slot is empty or loading fails, the cached "s0" entry is left as it was.
       */
      private static void refreshWeaponImage() {
            Image img;
            if (equipped[0][0] >= 0 && (img = ImageLoader.load(new StringBuffer().append("s")
                        .append(equipped[0][0] / 3).append(Config.imageExtension).toString(),
                        Config.cacheFiles, 0, 0)) != null) {
                  ImageCache.put("s0", img);
            }
      }

      /**
       * Replaces rd with a fresh jagged table on each call.
       */
      private static void initSkillData() {
            rd = new byte[][] {
                        {
                              2, 1, 3, 1, 4, 1
                        }, {
                              0, 4, 2, 1, 3, 1, 4, 1
                        }, {
                              2, 1, 3, 1, 4, 1
                        }, {
                              0, 6, 7, 3, 2, 1, 3, 1, 4, 1
                        }, {
                              0, 6, 7, 3, 2, 1, 3, 1, 4, 1
                        }, {
                              2, 1, 3, 1, 4, 1
                        }, {
                              0, 8, 1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4
                        }, {
                              1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4
                        }, {
                              0, 10, 1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4, 21, 3
                        }, {
                              0, 10, 1, 3, 2, 1, 3, 1, 4, 1, 7, 3, 13, 4, 21, 3, 22, 2
                        }, {
                              0, 8, 9, 2, 19, 4, 22, 4, 29, 4
                        }, {
                              0, 8, 9, 2, 22, 4, 29, 4, 10, 5
                        }, {
                              0, 9, 22, 4, 29, 4
                        }, {
                              0, 9, 9, 2, 22, 4, 29, 4
                        }, {
                              0, 10, 9, 2, 22, 4, 29, 4
                        }, {
                              0, 10, 9, 2, 22, 4, 29, 4, 36, 2
                        }, {
                              0, 10, 9, 2, 22, 4, 29, 4, 36, 2
                        }, {
                              0, 13, 7, 3, 9, 4, 39, 3, 10, 3, 11, 3, 12, 2, 16, 2, 27, 3, 36, 3
                        }
            };
      }

      
      // ============================ Core Functions ===============================

      private static void newGame() {
            // Resets every saved field to its first-game value before the map loads at the end;
            // World.player must already exist, which updateIntro ensures.
            level = 1;
            gold = 0;
            // updateExpThreshold reads level, so level is set first.
            updateExpThreshold();
            experience = 0;
            skillPoints = 0;
            statPoints = 0;
            baseStrength = 10;
            baseDefense = 8;
            baseAgility = 3;
            baseTechnique = 0;
            // The capacity is set before clear; the bag then starts with three items of id 0 and
            // two of id 4.
            bag.setCapacity(GameConstants.itemBagSize);
            bag.clear();
            bag.addItem(0);
            bag.addItem(0);
            bag.addItem(0);
            bag.addItem(4);
            bag.addItem(4);
            // Both equipment tables are emptied so addEquipment below uses row 0.
            clearEquipped();
            clearEquipBag();


            // The starting equipment is added to the bag and then moved straight into its equipped
            // slot. This needs clearEquipBag first, so that row 0 is the free row.
            addEquipment(0);

            equipFromBag(0);
            for (int i = 0; i < GameConstants.skillLevels.length; i++) {
                  GameConstants.skillLevels[i] = 0;
            }
            // The story, the opened chests and the second round's start belong to the old game.
            BaseScreen.storyProgress = 0;
            nextScene = 0;
            for (int i = 0; i < GameConstants.chestOpened.length; i++) {
                  GameConstants.chestOpened[i] = false;
            }
            // Skills 12 to 15 start learned at level 1 and go on quick keys 0 to 3; items 0 and 4
            // go on the two item keys.
            GameConstants.skillLevels[12] = 1;
            GameConstants.skillLevels[13] = 1;
            GameConstants.skillLevels[14] = 1;
            GameConstants.skillLevels[15] = 1;
            clearSkillSlots();
            clearItemSlots();
            setSkillSlot(0, 12);
            setSkillSlot(1, 13);
            setSkillSlot(2, 14);
            setSkillSlot(3, 15);
            // setItemSlot also fills the slot counts from the bag.
            setItemSlot(0, 0);
            setItemSlot(1, 4);
            recalcStats();
            refreshWeaponImage();

            // HP and MP are filled after recalcStats, so the values it sets are in place
            // first.
            World.player.addHp(World.player.maxHp);
           
            // MP is filled from the maxMp recalcStats just set.
            mp = maxMp;
           
            World.player.changeState(0, false);
            // Scene 0, map group 0, map 1, tile 25, 28 facing direction 4 is the new-game start;
            // these World fields are also what saveGame stores, so a save right after starting
            // returns here.
            World.scene = 0;
            World.startX = 25;
            World.startY = 28;
            World.mapGroup = 0;
            World.mapIndex = 1;
            World.startDir = 4;
            World.startFlag = 0;
            World.entryId = 0;
            World.loadMap(World.mapGroup, World.mapIndex, World.startX, World.startY,
                  World.startDir, World.startFlag, true, World.entryId);
      }


      /**
       * nextScene 0 reloads the stored position, 1..4 load no map, and 5 goes to a fixed start.
       * Every case then sets STATE_GAME.
       */
      private static void resumeGame() {

            // The player is set idle and placed before any map loads.
            World.player.changeState(0, false);
            World.placeActor(World.player, -1, -1, true);

            // The weapon image follows the equipped row read from the save.
            refreshWeaponImage();

            if (World.entryId >= 0 && World.entryMap != World.scene) {
                  // Entry point belongs to another map
                  World.entryId = -1;
            }
            // Only nextScene 0 reloads the saved map position.
            if (nextScene == 0) {
                  World.loadMap(World.mapGroup, World.mapIndex, World.startX, World.startY,
                        World.startDir, World.startFlag, true, World.entryId);
            } else if (nextScene == 1 || nextScene == 3 ||
                        nextScene == 4 || nextScene == 2);
            else if (nextScene == 5) {

                  World.scene = 0;
                  World.startX = 12;
                  World.startY = 53;
                  World.mapGroup = 0;
                  World.mapIndex = 3;
                  World.startDir = 2;
                  World.startFlag = 0;
                  World.entryId = 0;
                  World.loadMap(World.mapGroup, World.mapIndex, World.startX, World.startY,
                        World.startDir, World.startFlag, true, World.entryId);
                  // nextScene goes back to 0 before saving, so the next load uses the stored
                  // position.
                  nextScene = 0;

                  // Saving here records the fixed start and the reset nextScene in both records.
                  saveGame();
                  saveOptions();
            }

          
            Controller.setState(Controller.STATE_GAME);
      }



      // ------------------------------ Skill -------------------------------------

      private static void clearSkillSlots() {
            // Empties all four skill keys and marks them ready.
            System.out.println("SKILL");
            for (int i = 0; i < skillSlots.length; i++) {
                  skillSlots[i] = -1;
                  skillCooldowns[i] = -1;
            }
      }

      /**
       * index is 0..3. skillCooldowns -1 means ready to cast.
       */
      public static void setSkillSlot(int index, int num) {
            // A skill can only sit in one slot
            for (int i = 0; i < skillSlots.length; i++) {
                  // The skill is removed from any other key before being placed, and the new key
                  // starts ready.
                  if (skillSlots[i] == num) {
                        skillSlots[i] = -1;
                        skillCooldowns[i] = -1;
                  }
            }
            skillSlots[index] = num;
            skillCooldowns[index] = -1;
      }

    /**
     * sk is quick key 0 to 3. The skill in it casts only when ready and affordable; otherwise hint
     * kind 5 appears when its cooldown is running and kind 6 when mp is short.
     */
    private static void castSkill(final int sk) {
        int skl = -1;
        // An empty key does nothing and shows no hint.
        if ((skl = skillSlots[sk]) == -1) {
            return;
        }

            // skillStats holds 4 bytes per skill, and byte 2 is the cost taken from mp.
            byte cost = GameConstants.skillStats[skl * 4 + 2];
            // A cooldown of exactly 0, the value just after a cast, shows no hint, since only
            // values above 0 do.
            if (skillCooldowns[sk] > 0) {
                  showMessage((byte) 5, 0);
            } else if (mp < cost) {
                  showMessage((byte) 6, 0);
            }

        // A skill casts only when skillCooldowns is exactly -1. After a cast it is 0, which gives no
        // notice but also blocks casting until something else sets it back to -1.
        if (skillCooldowns[sk] == -1 && mp >= cost) {
            // Skill 4 heals by the table value for its level and spawns effect 8 just below the
            // player.
            if (skl == 4) {
                if (GameConstants.skillLevels[4] > 0) {
                    // The heal comes from a table with one entry per level of skillLevels[4]. For
                    // example, level 2 reads skillValues[37].
                    World.player.addHp(GameConstants.skillValues[36 + (GameConstants.skillLevels[4] - 1)]);
                }

                World.spawn(-1, -1, 8, 0, 0, -32752, 0, World.player.posX, World.player.posY + 1);

            } else if (skl == 8 || skl == 9 || skl == 10 || skl == 11) {
                // Buff skills 8 to 11 play animation 63 only from idle animation 0, but the buff
                // starts either way: buffTime 0 makes recalcStats apply it.
                if (World.player.gid == 0) {
                    World.player.changeState(63, false);
                }
                ((Enemy) World.player).buffSkill = skl;
                ((Enemy) World.player).buffTime = 0;
                recalcStats();
            } else if (skl == 12) {
                // Attack skills 12 to 16 and 20 only switch the player's animation when it is
                // idle; handleInput's branches for those animations then spawn effects and deal
                // damage.
                if (World.player.gid == 0) {
                    World.player.changeState(39, false);
                }
            } else if (skl == 13) {
                if (World.player.gid == 0) {
                    World.player.changeState(42, false);
                }
            } else if (skl == 14) {
                if (World.player.gid == 0) {
                    World.player.changeState(48, false);
                }
            } else if (skl == 15) {
                if (World.player.gid == 0) {
                    World.player.changeState(51, false);
                }
            } else if (skl == 16) {
                if (World.player.gid == 0) {
                    World.player.changeState(57, false);
                }
            } else if (skl == 20) {
                if (World.player.gid == 0) {
                    World.player.changeState(60, false);
                }
            }

            // The cost and cooldown apply whether or not the animation changed; 0 starts the count
            // that drawSkillSlot advances each frame until it resets to -1.
            skillCooldowns[sk] = 0;
            mp -= cost;
        }
    }


      // ----------------------------- Item --------------------------------------

      private static void clearItemSlots() {
            // Empties both item keys and zeroes their counts.
            System.out.println("ITEM");
            for (int i = 0; i < itemSlots.length; i++) {
                  itemSlots[i][0] = -1;
                  itemSlots[i][1] = 0;
            }
      }

      /**
       * pos is an item id, not a bag index: it is stored in the key, and refreshItemSlots then
       * looks up the id and fills the count.
       */
      public static void setItemSlot(int index, int pos) {
            // An item can only sit in one slot
            for (int i = 0; i < itemSlots.length; i++) {
                  if (itemSlots[i][0] == pos) {
                        itemSlots[i][0] = -1;
                        itemSlots[i][1] = 0;
                  }
            }
            itemSlots[index][0] = pos;
            refreshItemSlots();
      }

    /**
     * (x = -1) & 0 stores -1 as the key's id and yields 0 for its count, so a key whose item has
     * run out ends as -1, 0.
     */
    public static void refreshItemSlots() {
        int p = 0;
        for (int i = 0; i < itemSlots.length; i++) {
            if (itemSlots[i][0] == -1) {
                continue;
            }

            // Clear the slot when the item is no longer in the bag, else store its count
            itemSlots[i][1] = (p = bag.indexOf(itemSlots[i][0])) == -1 ? (itemSlots[i][0] = -1) & 0 : bag.countAt(p);
        }
    }


      /**
       * Uses the first bag entry holding the key's item id; nothing happens when indexOf finds no
       * such entry.
       */
      private static void useQuickItem(int sel) {
            int p = -1;
            if ((p = bag.indexOf(itemSlots[sel][0])) != -1) {
                  useItem(p);
            }
      }

      /**
       * Play starts with no menu open and the player's shadow taken from uiImages[7].
       */
      private static void resetBusyState() {
            menuState = 0;
            World.player.setShadow(uiImages[7], -1728053248);
      }

      /**
       * uiImages[3] and [12] feed drawItemIcon and drawEquipIcon, so they must be reloaded before those
       * draw again.
       */
      private static void releaseResources() {
            for (int i = 0; i < World.layers.length; i++) {
                  if (World.layers[i] != null) {
                        World.layers[i].release();
                  }
            }
            // World drops its actors and objects after every layer is released.
            World.releaseAll();
            uiImages[1] = null;
            uiImages[2] = null;
            uiImages[3] = null;
            uiImages[10] = null;
            uiImages[12] = null;
      }

      /**
       * Any value other than 0 makes updateGame and paintGame hand over to activeMenu.
       */
      public static void setMenuState(byte state) {
            menuState = state;
      }

      /**
       * While a menu is open only the menu updates, which freezes the world; otherwise actors,
       * input, objects and the HUD slide advance, and regeneration and key shortcuts run while
       * World reports it is playing.
       */
      private void updateGame() {
            // Update submenu
            if (menuState != 0) {
                  if (activeMenu.update()) {
                        // Back to game
                        setMenuState((byte) 0);
                  }
                  return;
            }

            // Exceptions in the world update are printed and swallowed, so the loop keeps going on
            // the next update.
            try {
                  World.updateActors();
                  // Update key input
                  handleInput();
                  World.updateObjects();
                  advanceSlide();
            } catch (Exception ex) {
                  ex.printStackTrace();
            }

            if (World.isPlaying()) {
                  // Every 50 frames HP and MP regenerate by 1 each. A level in skillLevels[2]
                  // or [3] picks a table value instead. For example, skillLevels[2] = 3 reads
                  // skillValues[20]. mp is capped at maxMp.
                  if (BaseScreen.frameCount % 50 == 0) {
                        // Auto-recover HP
                        World.player.addHp((short) (GameConstants.skillLevels[2] > 0 ? GameConstants.skillValues[18 + (GameConstants.skillLevels[2] - 1)] : 1));
                        // MP automatically recovers
                        mp = (short) (mp + (GameConstants.skillLevels[3] > 0 ? GameConstants.skillValues[27 + (GameConstants.skillLevels[3] - 1)] : 1));
                        if (mp > maxMp) {
                              mp = maxMp;
                        }
                  }

                  // Open menu
                  if (World.player.gid != 24) {
                        // Left soft key opens the main menu with action 0 and right soft key opens
                        // action 14, both only when Controller is ready; * and # use the two item
                        // keys.
                        if (BaseScreen.isKeyTapped(MASK_LEFT_SOFT) && Controller.getState() == Controller.STATE_READY) {
                              setMenuState((byte) 1);
                              activeMenu.handleAction((byte) 0);
                        } else if (BaseScreen.isKeyTapped(MASK_STAR)) {
                              // Quick item keys work outside the ready check, even while
                              // Controller is busy.
                              useQuickItem(0);
                        } else if (BaseScreen.isKeyTapped(MASK_POUND)) {
                              useQuickItem(1);
                        } else if (cheatMode && BaseScreen.isKeyTapped(16)) {
                              // In cheat mode the key with mask 16 adds 10000 gold per tap.
                              gold += 10000;
                        } else if (BaseScreen.isKeyTapped(MASK_RIGHT_SOFT) &&
                                    Controller.getState() == Controller.STATE_READY) {
                              setMenuState((byte) 1);
                              activeMenu.handleAction((byte) 14);
                        }
                  }
            }
      }

      /**
       * With a menu open the world is drawn under it and the HUD, message and hint are skipped;
       * otherwise the HUD, the scrolling message and the soft keys follow the world.
       */
      private void paintGame(Graphics g) {
            if (menuState != 0) {
                  World.paint(g);
                  activeMenu.paint(g);
                  drawSoftKeys(g, 0, 1, GameConstants.soundEnabled);
            } else {
                  World.paint(g);
                  drawPanel(g);
                  paintMessage(g);
                  // Soft keys only while the world is idle
                  if (!World.isBusy() && Controller.getState() == Controller.STATE_READY) {
                        // In icon mode, button 2 draws one glyph and right id 3 suppresses the
                        // rest.
                        drawSoftKeys(g, 2, 3, false);
                  } else {
                        drawSoftKeys(g, -1, -1, false);
                  }

                  // Flash the screen white once
                  if (paused) {
                        // The white fill covers everything drawn above for exactly one paint.
                        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        paused = false;
                  }
            }
      }

      /**
       * Renders the mini map for the current map; drawPanel reads it every paint after this.
       */
      private static void loadStage() {
            miniMap = World.renderMap(0);
      }

      /**
       * Draws nothing until loadStage has run. The marker is the player's world position
       * divided by Config.tileSize. For example, x 160 with Config.tileSize 16 places it 10 px into the map.
       */
      private static void drawMiniMap(Graphics g, int x, int y) {

            // The mini map sits 2 pixels inside two 1-pixel frames, black outside and white
            // inside.
            if (miniMap != null) {
                  // Draw the map area
                  g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                  int widthBlock = miniMap.getWidth();
                  int heightBlock = miniMap.getHeight();
                  g.drawImage(miniMap, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
                  // Frame
                  g.setColor(0);
                  g.drawRect(x, y, widthBlock + 3, heightBlock + 3);
                  g.setColor(0xffffff);
                  g.drawRect(x + 1, y + 1, widthBlock + 1, heightBlock + 1);
                  // Player marker
                  g.setColor(0xff0000);
                  g.fillRect(x + 2 + World.player.posX / Config.tileSize , y + 2 +
                        World.player.posY / Config.tileSize, 2, 2);
            }
      }

      // ============================ Keyboard handling ==============================

      private static void initPlayer() {
            // Sets the player active and visible, facing direction 0 in state 0, with move speed
            // 14.
            System.out.println("PLAYER");
            World.player.active = true;
            World.player.kind = 0;
            // The layer is chosen by kind, so kind must be set first.
            World.player.layer = World.layers[World.player.kind];
            World.player.visible = true;
            World.player.setDirection(0);
         
            World.player.changeState(0, true);
      
            World.player.moveSpeed = 14;
      }

      // Check held direction
      private static byte heldDirection() {
            // Directions are 0 up, 2 right, 4 down, 6 left; adding 4 and masking with 7 gives the
            // opposite, as triggerNearby and strikePlayer do. When several keys are held, up wins,
            // then down, left and right.
            if (BaseScreen.isKeyHeld(MASK_UP)) {
                  return 0;
            } else if (BaseScreen.isKeyHeld(MASK_DOWN)) {
                  return 4;
            } else if (BaseScreen.isKeyHeld(MASK_LEFT)) {
                  return 6;
            } else if (BaseScreen.isKeyHeld(MASK_RIGHT)) {
                  return 2;
            }
            return -1;
      }


      // Check press direction
      private static byte pressedDirection() {
            // Same order and values as heldDirection, but only for keys newly pressed; handleInput
            // uses it to switch a walk into state 66.
            if (BaseScreen.isKeyPressed(MASK_UP)) {
                  return 0;
            } else if (BaseScreen.isKeyPressed(MASK_DOWN)) {
                  return 4;
            } else if (BaseScreen.isKeyPressed(MASK_LEFT)) {
                  return 6;
            } else if (BaseScreen.isKeyPressed(MASK_RIGHT)) {
                  return 2;
            }
            return -1;
      }

    /**
     * Turns input into the player's next animation and forward speed, branching on the current
     * animation gid. Branches that choose a speed set player and speed and fall through to the
     * single setForwardSpeed at the end; the rest return early.
     */
    private void handleInput() {
        if (!World.isReady()) {
            return;
        }

        byte dir = heldDirection();
        Actor player;
        int speed;
        // Idle animations 0 and 15: with no direction, fire starts attack animation 6 and the
        // masks 32, 128, 2048 and 8192 cast quick keys 0 to 3. Scenes 0 to 4 turn every one of
        // those actions into animation 15.
        if (World.player.gid == 0 || World.player.gid == 15) {

            if (dir == -1) {
                // While fire is held, a combo starts with 6, continues to 9 and then 12 if
                // it is still held, and otherwise ends.
                if (BaseScreen.isKeyHeld(MASK_FIRE)) {
                    if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                        World.player.changeState(15, false);
                    } else {
                        World.player.changeState(6, false);
                    }
                } else if (BaseScreen.isKeyPressed(32)) {
                    if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                        World.player.changeState(15, false);
                    } else {
                        // castSkill does the checks and hints; this branch only picks the key.
                        castSkill(0);
                    }
                } else if (BaseScreen.isKeyPressed(128)) {
                    if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                        World.player.changeState(15, false);
                    } else {
                        castSkill(1);
                    }
                } else if (BaseScreen.isKeyPressed(2048)) {
                    if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                        World.player.changeState(15, false);
                    } else {
                        castSkill(2);
                    }
                } else if (BaseScreen.isKeyPressed(8192)) {
                    if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                        World.player.changeState(15, false);
                    } else {
                        castSkill(3);
                    }
                }
                return;
            } else {
                // A held direction starts walking: animation 69 in scenes 0 to 4 and 3 elsewhere,
                // at speed 2048.
                World.player.setDirection(dir);
                if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                    World.player.changeState(69, false);
                } else {
                    World.player.changeState(3, false);
                }
                player = World.player;
                speed = 2048;
            }
        } else if (World.player.gid == 3 || World.player.gid == 69) {
            // Walking (3 or 69): a new press switches to animation 66 at speed 3072, releasing all
            // keys stops into the scene's idle state, and a changed held direction turns the
            // player.
            if (pressedDirection() != -1) {
                World.player.setForwardSpeed(3072);
                World.player.changeState(66, false);
            } else if (dir == -1) {
                World.player.setForwardSpeed(0);
                if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                    World.player.changeState(15, false);
                } else {
                    World.player.changeState(0, false);
                }
            } else if (lastCommand != dir) {
                // The turn is stored in lastCommand so the same direction is not set again.
                World.player.setDirection(dir);
                World.player.setForwardSpeed(2048);
                lastCommand = dir;
            } else {
                World.player.setForwardSpeed(2048);
            }
            // Standing on tile 13 while walking spawns a type 86 actor every second frame tick.
            // Pixel position is divided by Config.tileSize to get the tile.
            if (World.getTile(0, World.player.posX / Config.tileSize, World.player.posY / Config.tileSize) == 13 && BaseScreen.frameCount % 2 == 0) {
                Enemy enemy = (Enemy) World.spawn(-1, -1, 86, 0, World.player.getDirection(), 16, 0, World.player.posX, World.player.posY);
                if (enemy != null) {
                    enemy.offsetY = -10;
                    return;
                }
                return;
            }
            return;
        } else if (World.player.gid == 66) {
            // Animation 66 returns to walking at 2048 once it finishes.
            if (World.player.finished) {
                World.player.setForwardSpeed(2048);
                if (World.scene == 0 || World.scene == 1 || World.scene == 2 || World.scene == 3 || World.scene == 4) {
                    World.player.changeState(69, false);
                } else {
                    World.player.changeState(3, false);
                }
            }
            return;
        } else if (World.player.gid == 6) {
            // First attack step (6): when it ends, holding fire chains to 9, otherwise back to 0.
            // Frame 1 checks hits only while frameTime is 0, with a lunge of 512, then 256 on
            // frame 2 and 0 after.
            if (World.player.finished) {
                if (BaseScreen.isKeyHeld(MASK_FIRE)) {
                    World.player.changeState(9, false);
                } else {
                    World.player.changeState(0, false);
                }
                player = World.player;
                speed = 0;
            } else if (World.player.frameIndex == 1) {
                // Other ticks of frame 1 return early and leave the speed as it was.
                if (World.player.frameTime != 0) {
                    return;
                }
                triggerNearby(World.player.gid);
                player = World.player;
                speed = 512;
            } else if (World.player.frameIndex == 2) {
                player = World.player;
                speed = 256;
            } else {
                player = World.player;
                speed = 0;
            }
        } else if (World.player.gid == 9) {
            // Second attack step (9): holding fire at the end chains to 12. Frame 1 checks hits
            // and lunges at 512 when frameTime is 0.
            if (World.player.finished) {
                if (BaseScreen.isKeyHeld(MASK_FIRE)) {
                    World.player.changeState(12, false);
                } else if (World.scene == 0) {
                    // Only scene 0 returns to animation 15 here, unlike the 0-to-4 test in other
                    // branches.
                    World.player.changeState(15, false);
                } else {
                    World.player.changeState(0, false);
                }
                player = World.player;
                speed = 0;
            } else if (World.player.frameIndex == 1) {
                if (World.player.frameTime != 0) {
                    return;
                }
                World.player.setForwardSpeed(512);
                triggerNearby(World.player.gid);
                return;
            } else {
                return;
            }
        } else if (World.player.gid == 12) {
            // Third attack step (12): speed eases from 1024 to 768 over frames 1 and 2, and frame
            // 3 checks hits at 512 when frameTime is 0.
            if (World.player.finished) {
                if (World.scene == 0) {
                    World.player.changeState(15, false);
                } else {
                    World.player.changeState(0, false);
                }
                player = World.player;
                speed = 0;
            } else if (World.player.frameIndex == 1) {
                player = World.player;
                speed = 1024;
            } else if (World.player.frameIndex == 2) {
                player = World.player;
                speed = 768;
            } else if (World.player.frameIndex == 3) {
                if (World.player.frameTime != 0) {
                    return;
                }
                World.player.setForwardSpeed(512);
                triggerNearby(World.player.gid);
                return;
            } else {
                player = World.player;
                speed = 0;
            }
        } else if (World.player.gid == 39) {
            // Skill 12's animation (39): on frame 3 it spawns a type -8 object flying at 4096 in
            // the facing direction, and when it ends the aiming and moving flags are cleared.
            if (World.player.finished) {
                World.setAiming(false);
                World.setMoving(false);
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else if (World.player.frameIndex == 3) {
                World.setAiming(true);
                Enemy projectile = (Enemy) World.spawn(-1, -1, -8, -1, World.player.getDirection(), 64, 0, World.player.posX, World.player.posY);
                if (projectile != null) {
                    projectile.setForwardSpeed(4096);
                    return;
                }
                return;
            } else {
                return;
            }
        } else if (World.player.gid == 42) {
            // Skill 13's animation (42): a hit on frame 1 chains into animation 45.
            if (World.player.finished) {
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else if (World.player.frameIndex == 1) {
                boolean spawned = triggerNearby(World.player.gid);
                if (spawned) {
                    World.player.changeState(45, false);
                }
                return;
            } else {
                return;
            }
        } else if (World.player.gid == 45) {
            // Animation 45 sets both World flags while it runs; frame 1 spawns effect 44 20 pixels
            // ahead when frameTime is 0, and frames after 7 check hits on every update.
            if (World.player.finished) {
                World.setAiming(false);
                World.setMoving(false);
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else {
                World.setMoving(true);
                World.setAiming(true);
                int sx = 0;
                int sy = 0;
                // The offset follows the facing: 0 up, 2 right, 4 down, 6 left.
                if (World.player.frameIndex == 1) {
                    if (World.player.frameTime != 0) {
                        return;
                    }
                    if (World.player.getDirection() == 0) {
                        sy -= 20;
                    } else if (World.player.getDirection() == 2) {
                        sx += 20;
                    } else if (World.player.getDirection() == 4) {
                        sy += 20;
                    } else if (World.player.getDirection() == 6) {
                        sx -= 20;
                    }
                    World.spawn(-1, -1, 44, 0, World.player.getDirection(), -32752, 0, World.player.posX + sx, World.player.posY + sy);
                } else if (World.player.frameIndex > 7) {
                    triggerNearby(World.player.gid);
                }
                return;
            }
        } else if (World.player.gid == 48) {
            // Skill 14's animation (48): lunges at 512 on frames 1 and 2, and on frame 3 spawns
            // effect 34 40 pixels ahead vertically or 50 horizontally, then checks hits with the
            // wider reach triggerNearby uses for 48.
            if (World.player.finished) {
                World.setAiming(false);
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            }
            if (World.player.frameIndex == 1 || World.player.frameIndex == 2) {
                World.player.setForwardSpeed(512);
            }
            // Frame 3 returns right after the hit check, so the 768 speed set here stays.
            if (World.player.frameIndex == 3) {
                World.setAiming(true);
                World.player.setForwardSpeed(768);
                int sx2 = 0;
                int sy = 0;
                if (World.player.getDirection() == 0) {
                    sy = 0 - 40;
                } else if (World.player.getDirection() == 4) {
                    sy = 0 + 40;
                } else if (World.player.getDirection() == 6) {
                    sx2 = 0 - 50;
                } else if (World.player.getDirection() == 2) {
                    sx2 = 0 + 50;
                }
                World.spawn(-1, -1, 34, 0, World.player.getDirection(), 16, 0, World.player.posX + sx2, World.player.posY + sy);
                triggerNearby(World.player.gid);
                return;
            }
            if (World.player.frameIndex == 4) {
                player = World.player;
                speed = 512;
            } else if (World.player.frameIndex == 5) {
                player = World.player;
                speed = 512;
            } else {
                World.setAiming(false);
                player = World.player;
                speed = 0;
            }
        } else if (World.player.gid == 51) {
            // Skill 15's animation (51) spawns effect 35 on frame 3 and makes no hit check of its
            // own.
            if (World.player.finished) {
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else if (World.player.frameIndex == 3) {
                int sx3 = 0;
                int sy2 = 0;
                if (World.player.getDirection() == 0) {
                    sx3 = 0;
                    sy2 = 0 - 20;
                } else if (World.player.getDirection() == 4) {
                    sx3 = 0;
                    sy2 = 0 + 20;
                } else if (World.player.getDirection() == 6) {
                    sx3 = 0 - 10;
                    sy2 = 0 - 20;
                } else if (World.player.getDirection() == 2) {
                    sx3 = 0 + 10;
                    sy2 = 0 - 20;
                }
                World.spawn(-1, -1, 35, 0, World.player.getDirection(), 16, 0, World.player.posX + sx3, World.player.posY + sy2);
                return;
            } else {
                return;
            }
        } else if (World.player.gid == 57) {
            // Skill 16's animation (57) turns into 54 on frame 2.
            if (World.player.finished) {
                World.setMoving(false);
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else if (World.player.frameIndex == 2) {
                World.setMoving(true);
                World.player.changeState(54, false);
                return;
            } else {
                return;
            }
        } else if (World.player.gid == 54) {
            if (World.player.finished) {
                World.setMoving(false);
                World.setAiming(false);
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else {
                World.setAiming(true);
                World.setMoving(false);
                if (World.player.frameIndex == 1 || World.player.frameIndex == 6) {
                    triggerNearby(World.player.gid);
                    return;
                }
                return;
            }
        } else if (World.player.gid == 60) {
            // Skill 20's animation (60): on odd frames 1 to 9 it spawns three type-43 effects at
            // random offsets of up to 50, 100 and 20 pixels.
            if (World.player.finished) {
                World.setAiming(false);
                World.setMoving(false);
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else {
                World.setMoving(true);
                // Each enemy that can be hit is turned toward the player before the blow lands.
                if (World.player.frameIndex == 1 || World.player.frameIndex == 3 || World.player.frameIndex == 5 || World.player.frameIndex == 7 || World.player.frameIndex == 9) {
                    World.setAiming(true);
                    int bx1 = Controller.randomInt(World.player.posX - 50, World.player.posX + 50);
                    int by1 = Controller.randomInt(World.player.posY - 50, World.player.posY + 50);
                    int bx2 = Controller.randomInt(World.player.posX - 100, World.player.posX + 100);
                    int by2 = Controller.randomInt(World.player.posY - 100, World.player.posY + 100);
                    int bx3 = Controller.randomInt(World.player.posX - 20, World.player.posX + 20);
                    int by3 = Controller.randomInt(World.player.posY - 20, World.player.posY + 20);
                    World.spawn(-1, -1, 43, 0, 0, 16, 0, bx1, by1);
                    World.spawn(-1, -1, 43, 0, 0, 16, 0, bx2, by2);
                    World.spawn(-1, -1, 43, 0, 0, 16, 0, bx3, by3);
                    // Strikes every attackable enemy on the map.
                    for (int i = 1; i < World.count; i++) {
                        if (World.actors[i].active) {
                            Enemy enemy = (Enemy) World.actors[i];
                            if (enemy.canAttackTarget()) {
                                World.player.withinRange(World.actors[i], 60);
                                ((Actor) enemy).turnToward(World.player);
                                resolveAttack(enemy, 60);
                            }
                        }
                    }
                }
                return;
            }
        } else if (World.player.gid == 18) {
            // Hurt animation 18, set by strikePlayer: on frame 0 the player is pushed back at 768,
            // 512 and 256 for frameTime 1 to 3, then stops.
            if (World.player.finished) {
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
                return;
            } else if (World.player.frameIndex != 0) {
                return;
            } else {
                if (World.hasTargets()) {
                    World.setMoving(false);
                }
                World.setAiming(false);
                if (World.player.frameTime == 1) {
                    World.player.setBackwardSpeed(768);
                    return;
                } else if (World.player.frameTime == 2) {
                    World.player.setBackwardSpeed(512);
                    return;
                } else if (World.player.frameTime == 3) {
                    World.player.setBackwardSpeed(256);
                    return;
                } else {
                    player = World.player;
                    speed = 0;
                }
            }
        } else if (World.player.gid == 63) {
            // The buff's casting pose holds the hero until it ends.
            if (World.player.finished) {
                World.player.setForwardSpeed(0);
                World.player.changeState(0, false);
            }
            return;
        } else if (World.player.gid != 24) {
            // Any other animation ignores input.
            return;
        } else {
            // Death animation 24: when it ends, the HUD slides out and play goes to game over
            // (state 9) if Controller's screen is the game screen. Frame 1 starts purchase 6 once,
            // and applyUpgrade code 6 refills HP and returns the player to animation 0.
            if (World.player.finished) {
                World.player.setForwardSpeed(0);
                World.player.clearInput();
                beginSlideOut(false);
                // Any screen other than the menu or game screen is replaced with the menu screen
                // first.
                if (Controller.getScreen() != Controller.screenMenu
                        && Controller.getScreen() != Controller.screenGame) {
                    Controller.setScreen(Controller.screenMenu);
                }
                if (Controller.getScreen() == Controller.screenGame) {
                    setState((byte) 9);
                }
                return;
            } else {
                if (World.player.frameIndex == 0) {
                    return;
                }
                if (World.player.frameIndex == 1 && World.player.frameTime == 0) {
                    System.out.println("v600");
                    SmsPurchase.startPurchase(6);
                }
                player = World.player;
                speed = 0;
            }
        }
        // Shared tail for the branches that chose a speed above.
        player.setForwardSpeed(speed);
    }
    
    // Hits every enemy within the skill's reach; true when at least one is hit.
    private static boolean triggerNearby(int action) {
        // Default reach is 60 by 80; animations 48 and 54 widen it to 100 by 120.
        int range = 60;
        int yRange = 80;

        if (action == 48) {
            range = 100;
            yRange = 120;
        }
        if (action == 54) {
            range = 100;
            yRange = 120;
        }
        boolean flag = false;
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i].active) {
                Enemy enemy = (Enemy) World.actors[i];
                if (enemy.canAttackTarget()
                        && World.player.canReach(World.actors[i], range, 15, yRange, 15)) {
                    if (World.player.canReach(World.actors[i], range, 15, yRange, 15)) {
                        // The hit enemy faces the player: the player's direction + 4, masked to 0
                        // to 7, is the opposite direction.
                        World.actors[i].setDirection(World.player.getDirection() + 4 & 7);
                        resolveAttack(enemy, action);
                        flag = true;
                    }
                }
            }
        }
        // True when at least one enemy was hit, which animation 42 uses to chain into 45.
        return flag;
    }

    /**
     * Applies one player hit of skillId to enemy. An enemy for which isAttacking is false is only
     * switched to animation 1 from animation 0, with about a one-in-five chance to drop an item; a
     * dead one is ignored; a live one takes a hit reaction and damage, and may die.
     */
    public static void resolveAttack(Enemy enemy, int skillId) {
        short level = 0;
        // This local level is the hit strength 1 to 3 passed to effect 4; it hides the class field
        // level inside this method.
        byte rnd = (byte) Controller.randomInt(0, 10);
        if (rnd < 3) {
            level = 1;
        } else if (rnd < 7) {
            level = 2;
        } else {
            level = 3;
        }

        int isElemental = level;


        if (!enemy.isAttacking()) {
            if (enemy.gid == 0) {
                enemy.changeState(1, false);
                // The drop roll happens only for enemies still in animation 0.
                int rand1 = Controller.randomInt(0, 1000);
                if (rand1 < 200) {
                    rand1 = Controller.randomInt(0, 8);
                    if (rand1 != -1) {
                        World.spawn(-1, -1, -6, rand1, 0, 0, 0, enemy.posX, enemy.posY);
                    }
                }
            }
        } else if (enemy.hp <= 0) {
        } else {
            World.spawn(-1, -1, 4, isElemental, 0, -32752, 0, enemy.posX, enemy.posY);
            // flags &= -129 clears the bit with value 128.
            enemy.flags &= -129;
            enemy.setForwardSpeed(0);
            // Enemies in mode 9 keep their mode. Otherwise hits from 6 and 42 use mode 5 and state
            // 6, 9 uses mode 6 and state 7, 48 stuns with mode 9, and the rest use mode 7 and
            // state 8.
            if (enemy.mode != 9) {
                if (skillId == 6) {
                    enemy.setMode((byte) 5);
                    enemy.setStateCode(6);
                } else if (skillId == 9) {
                    enemy.setMode((byte) 6);
                    enemy.setStateCode(7);
                } else if (skillId == 42) {
                    enemy.setMode((byte) 5);
                    enemy.setStateCode(6);
                } else if (skillId == 48) {
                    enemy.setMode((byte) 9);
                    enemy.stunState = 0;
                    enemy.stunTime = 0;
                } else {
                    enemy.setMode((byte) 7);
                    enemy.setStateCode(8);
                }
            }
            // Damage is computed only when isAttacking still holds after the reaction above;
            // otherwise it stays 0 unless skillId is 100.
            int damage = 0;
            int rawBase = 0;
            boolean isCritical = false;
            if (enemy.isAttacking()) {
                byte enemyId = enemy.type;
                // The roll runs from 1; critRate 20 gives a threshold of 2.
                int rand2 = Controller.randomInt(1, 101);
                // Crit chance is critRate/10 on a 1..100 roll, so critRate 20 gives a threshold of 2.
                if (rand2 <= critRate / 10) {
                    isCritical = true;
                }
                // Plain attacks keep the base damage; skill hits scale it by a percent from the
                // skill's level, so skill 12 at level 2 with a table value of 150 turns 40 into
                // 60.
                damage = computeDamage(enemyId);
                if (skillId == 39) {
                    rawBase = 0;
                    if (GameConstants.skillLevels[12] > 0) {
                        damage = damage * GameConstants.skillValues[108 + (GameConstants.skillLevels[12] - 1)] / 100;
                    }
                    if (damage <= 0) {
                        damage = Controller.randomInt(0, 2);
                    }
                } else if (skillId == 42 || skillId == 45) {
                    rawBase = 0;
					if (GameConstants.skillLevels[13] > 0) {
						damage = damage * GameConstants.skillValues[117 + (GameConstants.skillLevels[13] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
					
                } else if (skillId == 51) {
					rawBase = 0;
					if (GameConstants.skillLevels[15] > 0) {
						damage = damage * GameConstants.skillValues[135 + (GameConstants.skillLevels[15] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
                } else if (skillId == 54) {
					rawBase = 0;
					if (GameConstants.skillLevels[16] > 0) {
						damage = damage * GameConstants.skillValues[144 + (GameConstants.skillLevels[16] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
                } else if (skillId == 60) {
					rawBase = 0;
					if (GameConstants.skillLevels[20] > 0) {
						damage = damage * GameConstants.skillValues[180 + (GameConstants.skillLevels[20] - 1)] / 100;
					}
					if (damage <= 0) {
						damage = Controller.randomInt(0, 2);
					}
                }
				if (isCritical) {
					// critDamage is a percent added on a crit, so the default 100 doubles the
					// damage.
					damage += damage * critDamage / 100;
				}
				if (isCritical) {
					World.setTypeFlag(8, false);
                }
            }
            // Code 100, used by applyUpgrade code 6, always deals 99999.
            if (skillId == 100) {
                damage = 99999;
            }
			// Life steal heals from the final damage, after crits and skill scaling.
			enemy.addHp(-damage);
			// The player heals lifeSteal percent of the damage dealt. For example, 30 damage at
			// 10 percent heals 3.
			int extra = damage * lifeSteal / 100;
			World.player.addHp(extra);
			// Sound 1 plays once, without looping, for every hit.
			playSound(1, false);
            // Each hit raises the combo count and restarts its display timer in drawPanel.
            hitPopupTime = 0;
            hitPopup++;
            enemy.hpBarTime = 0;
            // Effect -2 shows the damage number and receives isCritical when it spawns.
            Enemy critEffect = (Enemy) World.spawn(-1, -1, -2, damage, 0, -32752, 0, enemy.posX, enemy.posY);
            if (critEffect != null) {
				critEffect.critical = isCritical;
            }
                
			// A kill by skill 12 is rolled when the monster's fall ends (Enemy mode 7); a summoned
			// one never thinks, so it falls here. Any attached effect is reset and dropped before
			// loot is rolled.
			if (enemy.hp <= 0 && (skillId != 12 || (enemy.flags & Actor.SUMMONED) != 0)) {
				if (enemy.stunEffect != null) {
					enemy.stunEffect.reset();
					enemy.stunEffect = null;
				}
                // rollLoot also removes the enemy from World.
                rollLoot(enemy);
            }
        }
    }

    /**
     * Gives XP for a kill, rolls one drop tier, shows gold and removes the enemy from World.
     */
    public static void rollLoot(Enemy enemy) {
        byte enemyId = enemy.type;
        // Monster records are 10 shorts per type: offset 1 attack, 2 defence, 3 the value
        // strikePlayer subtracts from evasion, 4 element, 5 level, 7 gold maximum, 8 and 9 the
        // drop ids read below.
        short monsterLevel = Config.monsterStats[enemyId * 10 + 5];
        // Base XP is 20 + 10 x the monster's level, divided by how many levels the player is above
        // it, at most 6: a level 5 monster gives 70, or 35 to a level 7 player.
        int xpGain = 20 + 10 * monsterLevel;
        int levelDiff = level - monsterLevel;
        if (levelDiff > 0) {
            if (levelDiff > 6) {
                levelDiff = 6;
            }
            xpGain /= levelDiff;
        }
        // expBonus is a percent added to XP, and costScale then multiplies the total.
        xpGain += xpGain * expBonus / 100;
        // The multiplier applies after the bonus: 35 XP with bonus 20 and costScale 3 gives 42 x 3
        // = 126.
        xpGain *= costScale;
        addExp(xpGain);

        int rand2 = Controller.randomInt(0, 1000);
        int rand3;
        int rand4;
        // Only one drop tier fires per kill. With dropBonus 0, a roll above 900 drops a ranked
        // item, above 800 a plain drop, above 100 gold, and anything lower drops nothing. Each
        // point of dropBonus lowers every threshold by 10.
        if (rand2 > 900 - dropBonus * 10) {
            // Offset 9 of -1 means this monster has no equipment drop.
            rand3 = Config.monsterStats[enemyId * 10 + 9];
            if (rand3 != -1) {
                rand4 = Controller.randomInt(0, 1000);
                if (rand4 < 700) {
                    // The three ids rank x 3, rank x 3 + 1 and rank x 3 + 2 come for rolls under
                    // 700, under 990 and the rest; rank 4 gives ids 12, 13 or 14. Type -7 drops
                    // equipment, the same type applyUpgrade uses when the equipment bag is full.
                    rand4 = rand3 * 3;
                } else if (rand4 < 990) {
                    rand4 = rand3 * 3 + 1;
                } else {
                    rand4 = rand3 * 3 + 2;
                }
                World.spawn(-1, -1, -7, rand4, 0, 0, 0, enemy.posX, enemy.posY);
            }
        } else if (rand2 > 800 - dropBonus * 10) {
            rand3 = Config.monsterStats[enemyId * 10 + 8];
            if (rand3 != -1) {
                // Type -6 drops an item.
                World.spawn(-1, -1, -6, rand3, 0, 0, 0, enemy.posX, enemy.posY);
            }
        } else if (rand2 > 100 - dropBonus * 10) {
            // Gold is drawn between half and all of offset 7: with 40 it starts at 20.
            rand4 = Controller.randomInt(Config.monsterStats[enemyId * 10 + 7] >> 1, Config.monsterStats[enemyId * 10 + 7]);
            // Hint kind 0 shows the amount.
            showMessage((byte) 0, rand4);
            gold += rand4;
        }
        World.spawn(-1, -1, 3, 0, 0, 0, 0, enemy.posX, enemy.posY);
        // flags |= 64 sets the bit with value 64, and &= -3 clears the bit with value 2, before
        // the enemy is removed.
        enemy.flags |= 64;
        enemy.flags &= -3;
        World.removeActor(enemy);
    }


    // Damage to the target, counting its defence and a random spread.
    private static int computeDamage(int type) {
        // Offset 2 of the monster's record is its defence.
        short monsterDefense = Config.monsterStats[type * 10 + 2];
        // Same defence cut as computeHurt: monster defence 100 halves the attack, so attack 60
        // gives 30. Valid while defence x 1000000 fits an int.
        int result = (attack * 100 - attack * (short) (monsterDefense * 10000 * 100 / (monsterDefense + 100) / 10000)) / 100;
        int addSpread = Controller.randomInt(0, 2) == 0 ? 1 : 0;
        // The spread is an eighth of the result but at least 2, and a coin flip adds or subtracts
        // a random part of it: 30 gives a spread of 3.
        int spread = result >> 3;
        if (spread <= 1) {
            spread = 2;
        }
        int swing = Controller.randomInt(0, spread);
        // When defence cancels the whole attack, a small random value is still dealt.
        if (result <= 0) {
            result = Controller.randomInt(0, 2);
        } else if (addSpread != 0) {
            result += swing;
        } else {
            result -= swing;
        }
        return result;
    }

	/** 计算怪物对玩家造成的伤害，含随机浮动与技能减免 */
	private static int computeHurt(int type) {

		// Offset 1 is the monster's attack and offset 4 its element.
		short monsterAttack = Config.monsterStats[10*type+1];
		short element = Config.monsterStats[10*type+4];

		// Defence gives a percent cut of defense/(defense+100), kept in fixed point. With defense 100 the
		// cut is 50, so an attack of 40 gives NR = (4000-2000)/100 = 20.
		int NR = (monsterAttack*100 - monsterAttack*(short)(defense*10000*100/(defense+100)/10000))/100;
		int upward = (Controller.randomInt(0, 2)==0)?1:0;
		// Same spread rule as computeDamage: an eighth of the result, at least 2.
		int range = NR>>3;
		if (range<=1) {
			range = 2;
		}
		int swing = Controller.randomInt(0, range);
		// When defence cancels the whole attack, a small random value is still dealt.
		int damage = NR<=0 ? Controller.randomInt(0, 2) : (upward==1 ? NR+swing : NR-swing);

		// The monster's element picks which skill level cuts the damage, as a percent. Skill
		// level 0 means no cut. Each element's values are a block of 9 that starts at 153, 162 or
		// 171.
		switch(element){

        // Element 0 and unknown elements take no cut.
        case 0:
        break;
		case 1:
		// With skill 17 at level 2 and a table value of 30, 40 damage becomes 28.
		damage = GameConstants.skillLevels[17]>0?(damage - (damage*GameConstants.skillValues[153 + (GameConstants.skillLevels[17]-1)])/100):damage;
		break;
		case 2:
		damage = GameConstants.skillLevels[18]>0?(damage - (damage*GameConstants.skillValues[162 + (GameConstants.skillLevels[18]-1)])/100):damage;
		break;
		case 3:
		damage = GameConstants.skillLevels[19]>0?(damage - (damage*GameConstants.skillValues[171 + (GameConstants.skillLevels[19]-1)])/100):damage;
		break;

		}

		return damage;

	}

	/**
	 * Resolves one monster attack against the player: a roll of 1 to 100 decides between a miss
	 * effect and a hit that turns the player toward the monster, plays hurt animation 18 and
	 * applies damage.
	 */
	public static void strikePlayer(Actor monster){

		// Animation 24 is the death pose set in hurtPlayer, so a dead player takes no further
		// hits.
		if(World.player.gid == 24){
		}else{

			// A larger offset-3 value makes misses rarer; when it is at least evasion the attack
			// always lands.
			int p = Controller.randomInt(1, 101);
			byte type = monster.type;
			short  accuracy = Config.monsterStats[10*type+3];

			// The hit misses when the roll is below evasion minus the monster's value at offset 3.
			// Monster records are 10 shorts per type.
			if(p<(evasion-accuracy)){
				World.spawn(-1, -1, -5,0, 0, 0xffff8010, 0, World.player.posX, World.player.posY);	//Attack failed
			}else{
				// The player turns to face the monster: its direction plus 4, masked to 0 to 7.
				World.player.setDirection((monster.getDirection()+4)&7);
				World.player.changeState(18, false);
				World.spawn(-1, -1, 4, 0, 0, 0xffff8010, 0, World.player.posX, World.player.posY);
				hurtPlayer(monster.type);
			}

		}

	}
	private static void hurtPlayer(int type) {
		int damage = 0;
		// Cheat mode takes no damage, but the hurt animation has already started in strikePlayer.
		if (cheatMode) return;
		damage  = 	computeHurt(type);
		
		// The player's HP bar timer restarts at 0 and the damage number spawns above the player.
		World.player.addHp(-damage);
		((Enemy) World.player).hpBarTime = 0;
		World.spawn(-1, -1, -3,damage, 0, 0xffff8010, 0, World.player.posX, World.player.posY);
		// At 0 HP the player enters death animation 24 at frame 0, which handleInput turns into
		// game over or a revive offer.
		if(World.player.hp<=0){
		World.player.changeState(24, true);
		World.player.setFrame(0);
		}
		
		// Only setMoving is guarded by hasTargets; setAiming(false) runs every time.
		if(World.hasTargets())
		World.setMoving(false);
		World.setAiming(false);

	}
    /**
     * Shows a hint box for about 20 paints; a new call replaces the current hint and restarts its
     * timer.
     */
    public static void showMessage(byte kind , int value){
        hintValue = value;
        hintKind =kind;
        hintTimer =0;
    }

	private static void drawMessage(Graphics g){

		// The timer climbs to 21 and is reset on that paint, which still draws the box, so a hint
		// lasts 21 paints while the HUD is shown.
		if(hintTimer!=-1){
			hintTimer++;
			if(hintTimer>20) hintTimer =-1;			
			String name = null;
			
			if(hintKind==0) {
				name = new StringBuffer().append(GameConstants.shopMessages[0]).append(hintValue).append(GameConstants.shopMessages[1]).toString();
			}else if( hintKind==1 ){
				// Item names sit at even indexes of itemTexts, two entries per item: item 3 uses
				// index 6.
				name = new StringBuffer().append(GameConstants.shopMessages[0]).append(Config.itemTexts[hintValue<<1]).toString();
			}else if( hintKind==2 ){
				name = new StringBuffer().append(GameConstants.shopMessages[0]).append(Config.equipNames[hintValue]).toString();
			}else if(hintKind==3) {
				name = GameConstants.shopMessages[2];
			}else if(hintKind==4) {
				name = GameConstants.shopMessages[3];
			}else if(hintKind==5) {
				name =GameConstants.shopMessages[4];
			}else if(hintKind==6){
				name=GameConstants.shopMessages[5];
			}else if(hintKind==7){
				// A scene outside the name table shows a fixed fallback name.
				String location="未知区域";
				if(World.scene>=0&&World.scene<GameConstants.locationNames.length){
					location=GameConstants.locationNames[World.scene];
				}
				name=location;
			}else
				return;
			// The box is the text width plus 6 pixels, centred, 65 pixels above the bottom of the
			// screen.
			int bWidth = Controller.font.stringWidth(name)+6, bHeight=Controller.fontHeight+Controller.textPadding, bX = (Config.screenWidth-bWidth)>>1, bY = Config.screenHeight-65;
			g.setClip(0,0,Config.screenWidth,Config.screenHeight);
			drawTiledFrame(g, bX, bY, bWidth, bHeight);//绘制背景
			g.setClip(0,0,Config.screenWidth,Config.screenHeight);
			int altC= 5781512;
			// Equipment names are coloured by id % 3, the same groups of three ids that share an
			// icon column in drawEquipIcon.
			if(hintKind==2){
				if(hintValue%3==0)altC=0xffffff;
				else if(hintValue%3==1)altC=0x54a6;
				else if(hintValue%3==2)altC=0xff00ff;
			}
			
			// Anchor 0x11 is TOP | HCENTER, centring the text on the screen.
			Controller.drawOutlinedText(g, name, Config.screenWidth>>1, bY+(Controller.textPadding>>1), 
					0x11, 0xb89868, 
							altC, 0);
		}
	}


/**
 * Starts sliding in unless the HUD is already shown or sliding in.
 */
private static void beginSlideIn(){
	if(panelState!=1&&panelState!=2){
		panelState = 2;
		panelStep = 0;
	}
}

/**
 * true hides the HUD at once; false slides it out unless it is hidden or already sliding out.
 */
private static void beginSlideOut(boolean aright){
	if(aright){
		if(panelState != 0)
		panelState = 0;
	}else{
		if(panelState != 0&&panelState != 3){
			panelState = 3;
			panelStep = 0;
		}
	}
}

/**
 * Called once per play update; after 8 steps a slide in ends shown (1) and a slide out ends hidden
 * (0).
 */
private static void advanceSlide(){
	if(panelStep!=-1){
	panelStep++;
	if(panelStep>=8){
		panelStep = -1;
		panelState = panelState==2?1:0;
	}
	}
}

    /**
     * Draws the HUD: the status bar with HP, MP and XP fills and the level, the skill and item
     * keys along the bottom, the mini map at the top right, the combo counter and the hint box.
     */
    private void drawPanel(Graphics cg) {
		// When the HUD is hidden or panelState is 0, the hint box is not drawn either, because
		// drawMessage is called at the end.
		if(World.isHudHidden()) return;
		if(panelState==0) return;
		
		int offset = 0;
		// 12 = 96/8
		if(panelState==2)offset = -98;
		// Sliding in starts 98 pixels above and moves down 12 per step, reaching -14 at step 7
		// before panelState 1 sets it to 0; sliding out goes from 0 to -84.
		if(panelState==2||panelState==3)offset += panelState==3?-panelStep*12:panelStep*12;
		else if(panelState==1)offset = 0;
		
		cg.setClip(0, 0, Config.screenWidth,Config.screenHeight);
		cg.drawImage(uiImages[8], 0, offset, Graphics.LEFT | Graphics.TOP);
		
		// Fill widths: HP over 46 pixels, MP over 44 and XP over 38; 150 of 300 HP fills 23
		// pixels.
		int temp = World.player.hp*46/World.player.maxHp;
		cg.setColor(0xff0000);
		drawImageClipped(cg, uiImages[27], 28, 15+offset, 0, 0, temp, 4);
		temp = mp*44/maxMp;
		drawImageClipped(cg, uiImages[34], 26, 22+offset, 0, 0, temp, 2);

		temp = experience*38/expToNextLevel;
		drawImageClipped(cg, uiImages[29], 32, 27+offset, 0, 0, temp, 2);
		cg.setClip(0, 0, Config.screenWidth,Config.screenHeight);
		drawDigits(cg,27,28+offset,String.valueOf(level),1,1);//user level
		
		cg.setClip(0, 0, Config.screenWidth,Config.screenHeight);
		// The bottom keys slide 3 pixels per step, 24 in all, opposite to the status bar: in from
		// below, out downward.
		int stretch = 0;
		if(panelState==3||panelState==2)stretch = 3*panelStep;
		temp = Config.screenHeight-27;
		if(panelState==3) temp+=stretch;
		else if(panelState==2)temp+=(24-stretch);
		cg.drawImage(uiImages[28],12,temp, Graphics.LEFT | Graphics.TOP);
		// uiImages[33] sits 33 pixels above the key row and 46 pixels from the right edge.
		cg.drawImage(uiImages[33],Config.screenWidth-46,temp-33, Graphics.LEFT | Graphics.TOP);
		
		// The four skill keys sit at x 35, 58, 81 and 104, 23 pixels apart.
		drawSkillSlot(cg, 35, temp, 0);
		drawSkillSlot(cg, 58, temp, 1);
		drawSkillSlot(cg, 81, temp, 2);
		drawSkillSlot(cg,104,temp,3);
		// 右下
		drawSideSlot(cg, Config.screenWidth-27, temp-29, 0);
		drawSideSlot(cg, Config.screenWidth-42, temp-2, 1);
		
		// The mini map is flush with the top and 4 pixels from the right edge.
		if( miniMap != null ){
			int width = miniMap.getWidth();
			drawMiniMap(cg, Config.screenWidth-width-4, 0);
		}
		
		if( uiImages[22]!=null ){
			if( hitPopup>0 ){
			int x = Config.screenWidth-uiImages[22].getWidth()-10,x2=0,x3=0;
			// The number bounces 5, 3 and 1 pixels up on the first three paints after a hit, and
			// the label is shifted 2 pixels right on the first.
			if(hitPopupTime==0)x2=5;
			else if(hitPopupTime==1)x2=3;
			else if(hitPopupTime==2)x2=1;
	
			if(hitPopupTime==0)x3=2;
			drawImageClipped(cg, uiImages[22], x+x3, 66, 0, 0,uiImages[22].getWidth(), uiImages[22].getHeight() );
			x+=4;
			// One or two digits from the 11-pixel strip; counts of 100 or more are not drawn.
			if( hitPopup< 10 ) drawImageClipped(cg, 
					uiImages[23], x, 65-x2, hitPopup*11, 0, 11, 17);
			else if(hitPopup <100){
				drawImageClipped(cg, uiImages[23], x, 65-x2, (hitPopup%10)*11, 0, 11, 17);
				drawImageClipped(cg, uiImages[23], x-12, 65-x2, (hitPopup/10)*11, 0, 11, 17);
			}
			hitPopupTime++;
			if(hitPopupTime>10){
				hitPopupTime =0;
				hitPopup = 0;
			}
			}
                   }
		// The hint box is drawn over the HUD.
		drawMessage(cg);
	}
	

	/**
	 * Fills the box with a light colour and, only for boxes at least screenWidth - 5 wide, draws
	 * the tiled border: corners from uiImages[24] and [32], edges from [31] drawn with different
	 * transforms.
	 */
	static void drawTiledFrame(Graphics cg, int x, int y, int aw, int ah){
		// xTimes is how many 16-pixel tiles fit between the two corners; yTimes counts 10-pixel
		// steps between the top and bottom corners.
		int xTimes = (aw-uiImages[31].getWidth()*2)/16, yTimes = (ah-uiImages[24].getHeight()*2)/10;
		cg.setClip(x, y, aw, ah);
		cg.setColor(0xECD4AC);
		cg.fillRect(x, y, aw, ah);
		// Narrower boxes, such as hint boxes, get only the plain fill.
		if(aw<Config.screenWidth-5) return;
		cg.drawImage(uiImages[24], x, y, Graphics.LEFT | Graphics.TOP);
		for( int xx = 1; xx<=xTimes; xx++)cg.drawImage( uiImages[31], x+xx*16, y , Graphics.LEFT | Graphics.TOP);
		cg.drawImage( uiImages[32], x+aw-uiImages[32].getWidth(), y , Graphics.LEFT | Graphics.TOP);

		// Left edge tiles run down from below the top-left corner.
		for( int yy = 0; yy<=yTimes; yy++){
			BaseScreen.drawRegion(cg, uiImages[31], 0, 0, 16, 8, 
					4, x, 
					 y+uiImages[24].getHeight()+yy*uiImages[31].getHeight(), Graphics.LEFT | Graphics.TOP);
	       }
	       // Bottom edge tiles, then the right edge, then the two bottom corners.
	       for( int xx = 1; xx<=xTimes; xx++)
	       	BaseScreen.drawRegion( cg, uiImages[31], 0, 0, 16, 8, 
	       			1, 
	       			x+xx*16, y+ah-8 , Graphics.LEFT | Graphics.TOP);
	       

	       for( int yy = 0; yy<=yTimes; yy++)
	    	   BaseScreen.drawRegion( cg, uiImages[31], 0, 0, 16, 8, 7, x+aw-
	    			   uiImages[31].getHeight() , y+
				uiImages[24].getHeight()+yy*uiImages[31].getHeight(), Graphics.LEFT | Graphics.TOP);
	       
	     BaseScreen.drawRegion( cg, uiImages[24], 0, 0, 16, 8, 
	    		 1, x, y+ah-8 , Graphics.LEFT | Graphics.TOP);
	     BaseScreen.drawRegion( cg, uiImages[32], 0, 0, 16, 8, 
	    		 1,  x + aw - 
	    		 uiImages[32].getWidth(), y+ah-8 , Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws quick key id: a 20 x 20 box, black when mp covers the skill's cost, dark red when it
	 * does not and grey when the key is empty; then the icon, the cooldown sweep and the key's
	 * number glyph.
	 */
	private static void drawSkillSlot(Graphics g, int x, int y, int id){
		
		int skillID = skillSlots[id];
		g.setClip(0,0, Config.screenWidth, Config.screenHeight);
		
		if(skillID!=-1){
			if(mp>=GameConstants.skillStats[skillID*4+2])g.setColor(0);
			else g.setColor( 157, 8, 13 );
		}
		else g.setColor( 53, 55, 68 );
		
		g.fillRect(x, y+4, 20, 20);
		y+=4;
		if(skillID!=-1)drawSlotIcon(g, x+2, y+2, skillID);
		g.setClip(x, y, 20, 20);
		
		// Painting advances the cooldown, so cooldowns count painted frames.
		if(skillID!=-1&&skillCooldowns[id]!=-1){
			skillCooldowns[id]++;
			// Cooldown is the skill's table value times 10 frames, cut by a percent when
			// skillLevels[21] is set. For example, 3 gives 30 frames, or 24 with a 20% cut. The
			// timer is raised before the compare, so a total of 0 resets the timer and never
			// reaches the division.
			int totalTime = GameConstants.skillStats[skillID*4+1]*(10);
			if(GameConstants.skillLevels[21]>0)totalTime -= (totalTime*GameConstants.skillValues[189 + (GameConstants.skillLevels[21]-1)])/100;
			if(skillCooldowns[id]>totalTime){
				skillCooldowns[id] = -1;
			}else{
			// The dark sweep shrinks from a full circle as the cooldown runs: at 15 of 30 frames
			// it covers 180 degrees, starting at the top.
			int degree = 360-(360*skillCooldowns[id]/totalTime);
			g.setColor(0);
			if(degree>0)g.fillArc(x-5, y-5, 30, 30, 90, degree);
			}
		}

		int outWidth = 1;
		// Keys 0 to 3 show columns 1, 3, 7 and 9 of the 6-pixel number strip.
		if(id==0){
			outWidth =1;
		}else if(id==1){
			outWidth = 3;
		}else if(id==2){
			outWidth = 7;
		}else if(id==3)outWidth = 9;

		x-=2;
		y-=2;
		g.setClip(x, y, 6, 7);
		g.drawImage(uiImages[9], x-6*outWidth,y, Graphics.LEFT | Graphics.TOP);
	}
	
	 /**
	  * Skill icons are stacked vertically in uiImages[5], 16 pixels each: skill 3 starts 48 pixels
	  * down.
	  */
	 public static void drawSlotIcon(Graphics g, int x, int y, int id){
		         g.setClip(x, y, 16, 16);
		           g.drawImage(uiImages[5],
		        		x,y-id*16, Graphics.LEFT | Graphics.TOP);
	     }

	 /**
	  * Draws item key 0 or 1: the icon and count inside a 20 x 20 area, then a 7-pixel label from
	  * the number strip at offset 60 or 67.
	  */
	 private static void drawSideSlot(Graphics g, int x, int y, int id){
		 
		 int nValue = itemSlots[id][0];
		 int nCount = itemSlots[id][1];
		 g.setClip(0,0, Config.screenWidth, Config.screenHeight);
		 // The icon area starts 3 pixels inside the given corner.
		 x+=3;
		 y+=3;
		 g.setClip(x, y, 20, 20);
		if(nValue!=-1){
			 drawItemIcon(g, x+2,  y+2, nValue);
			 if(nCount>1){
				 // The icon's top-left is at x + 2, so the count's bottom-right lands on the
				 // icon's bottom-right corner.
				 drawNumber( g, x+2+15+1, y+2+15+1, nCount);
			 }
		 }
		
		x-=2;
		y-=2;
		 // Only ids 0 and 1 get a label.
		 if(id==0){
			 g.setClip(x, y, 7, 7);
			 g.drawImage(uiImages[9], x-60,y, Graphics.LEFT | Graphics.TOP);
		 }else if(id==1){
			 g.setClip(x, y, 7, 7);
			 g.drawImage(uiImages[9], x-67,y, Graphics.LEFT | Graphics.TOP);
		 }else return;
	 } 
      
	  /**
	   * Scroll bar for drawDialog: now is the visible line count, max the total, offsetY the first
	   * visible line. The thumb is now / max of the track, and sy2 is its shift per line in 10-bit
	   * fixed point.
	   */
	  private static void drawGauge(Graphics g, int bX, int bY, int bWidth, int bHeight, 
			 int now, int max, int offsetY){
		 g.setClip(0,0,Config.screenWidth,Config.screenHeight);
		 	g.setColor(0x89494E);		
		 	g.fillRect(bX, bY, bWidth, bHeight);
		 	
		 	g.setColor(0xD5A548);
			bHeight -= 2;
			
			// A max of 0 is treated as 1.
			if(max<=0)max = 1;
			int height = now*bHeight/max;
			if( height>bHeight) height = bHeight;
			int sy2 = 0, cutY=0;
			if( now<max ){
			// Track 100 with 3 of 9 lines: thumb 33, sy2 is 11434 per 1024, about 11.2 pixels per
			// line.
			sy2 = ((bHeight-height)<<10)/(max-now);
			cutY = bHeight - height - ((sy2*(max-now))>>10);
			}
			// cutY holds the pixel lost to rounding, 1 in that example, and is added only when the
			// view reaches the last lines, so the thumb then touches the bottom.
			if( now+offsetY<max ) cutY =0;
			
			g.fillRect(bX+1,bY+1+(((sy2*offsetY))>>10)+cutY, bWidth-2, height);			

	}
	  /** 竖直滚动条 */
	  public static void drawVerticalGauge(Graphics g, int bX, int bY, int bWidth, int bHeight, 
				 int now, int max, int offsetY){

		 		// Same thumb maths as drawGauge inside a framed track with a 7-pixel box at each
		 		// end; the track is 15 pixels shorter to leave room for them.
		 		g.setClip	(0,0,Config.screenWidth,Config.screenHeight);
		 	g.setColor(0x6472);		
		 	g.fillRect(bX, bY, bWidth, bHeight);
		 	g.setColor(0xFFFFFF);
			bWidth--;
			bHeight--;
			g.drawRect(bX, bY, bWidth, bHeight);			
			g.drawRect(bX, bY, bWidth, 6);
			g.drawRect(bX, bY+bHeight-6, bWidth, 6);

			// Each end box gets a small plus-shaped mark.
			g.drawLine(bX+1+((bWidth-3)>>1), bY+3, bX+((bWidth-3)>>1)+3, bY+3);
			g.drawLine(bX+1+((bWidth-3)>>1)+1, bY+2, bX+1+((bWidth-3)>>1)+1, bY+4);
			
			g.drawLine(bX+1+((bWidth-3)>>1), bY+bHeight-6+3, bX+((bWidth-3)>>1)+3, bY+bHeight-6+3);
			g.drawLine(bX+1+((bWidth-3)>>1)+1, bY+bHeight-6+2, bX+1+((bWidth-3)>>1)+1, bY+bHeight-6+4);

			// From here the height is the track between the end boxes.
			bHeight-=15;			
		    g.setColor(0xFFFFFF);
			if(max<=0)max = 1;
			int height = now*bHeight/max;
			if( height>bHeight) height = bHeight;
			int sy2 = 0, cutY=0;
			if( now<max ){
			sy2 = ((bHeight-height)<<10)/(max-now);//((10bit(*1024))..)
			cutY = bHeight - height - ((sy2*(max-now))>>10);
			}
			if( now+offsetY<max ) cutY =0;
			g.fillRect(bX+2,bY+8+(((sy2*offsetY))>>10)+cutY, bWidth-3, height);

		}

    /**
     * Brown text, lighter when highlighted, with the clip reset to the whole screen.
     */
    private static void drawColoredText(Graphics g, String str, int x, int y, int anchor, boolean highlight){
    	g.setClip(0,0,Config.screenWidth,Config.screenHeight);
    	int color = 0x583808;
    	if(highlight)color = 0xA08048;
    	g.setColor(color);
    	BaseScreen.drawText(g, str, x, y, anchor, true);
    }
    
    /**
     * Draws N from the big digit strips, 16 pixels wide on a 17-pixel pitch, centred on xPos with
     * its bottom at yPos; colorID picks the row and big_size 1 the taller strip.
     */
    public static void drawNumber( Graphics g , 
    		int xPos,int yPos, int N, int colorID, int big_size) {
    	
    	int height_size = 16;
    	if(big_size==1)height_size = 21;
    	yPos-=height_size;
    	
    	// Two digits at xPos 100 put the ones digit at 100 and the tens digit at 83.
    	int len = String.valueOf(N).length();
    	int startX = xPos<<1;
		startX-=17;
		startX+=(17*(len-1));
		startX>>=1;
    	
    	for( int i = len-1; i>=0; i--){
    		int aIndex = N%10;
    		// Negative values give negative digits, which are skipped.
    		if( aIndex<0){}
    		else{
            g.setClip(startX, yPos, 16, height_size);
            g.drawImage(big_size==1?uiImages[19]:uiImages[17], 
            		startX-aIndex*16, (yPos-colorID*height_size), Graphics.LEFT | Graphics.TOP);
    		}
            startX-=17;
            N/=10;
    	}
    }

    /**
     * Draws digit characters from uiImages[30] at 8 pixels per digit: align_dir -1 ends just left
     * of xPos, 0 centres on xPos, any other value starts at xPos. Spaces leave a gap.
     */
    private static void drawDigits( Graphics g , int xPos, int yPos,
    		String str, int align_dir, int colorID){
    	
       int len = str.length();
	   int startX = align_dir==-1?xPos-8:
	       (align_dir==0?((xPos<<1)-8+(8*(len-1)))>>1:xPos+(8*(len-1)));
	 
    	for( int i = len-1; i>=0; i--){
    		// Only spaces are skipped; every other character is taken as a digit.
    		int aIndex = str.charAt(i)==' '? -1:(str.charAt(i)-'0');
    		if( aIndex>=0){
            g.setClip(startX, yPos, 7, 7);
            g.drawImage(uiImages[30], startX-aIndex*7, (yPos-colorID*7), Graphics.LEFT | Graphics.TOP);
    		}
            startX-=8;
    	}
    }
    
    
    /**
     * Same layout as drawDigits on the num strip uiImages[1], with / * + - % at columns 10 to 14.
     */
    public static void drawSymbols( Graphics g , int xPos,int yPos, 
    		String str, int align_dir, int colorID){
    	
       int len = str.length();

	   int startX = align_dir==-1?xPos-8:
	       (align_dir==0?((xPos<<1)-8+(8*(len-1)))>>1:xPos+(8*(len-1)));
	   
    	for( int i = len-1; i>=0; i--){
    		int aIndex = 0;
    		if(str.charAt(i)=='/'){
    			aIndex = 10;
    		}else if(str.charAt(i)=='*'){
    			aIndex = 11;
    		}else if(str.charAt(i)=='+'){
    			aIndex = 12;
    		}else if(str.charAt(i)=='-'){
    			aIndex = 13;
    		}else if(str.charAt(i)=='%'){
    			aIndex = 14;
    		}else if(str.charAt(i)==' '){
    			aIndex = -1;
    		}else aIndex = str.charAt(i)-'0';
    		
    		if( aIndex>=0){
            g.setClip(startX, yPos, 7, 7);
            g.drawImage(uiImages[1], startX-aIndex*7, (yPos-colorID*7), Graphics.LEFT | Graphics.TOP);
    		}
            startX-=8;
    	}
    }
    
    /**
     * Draws letters left to right from xPos, 8 pixels each from uiImages[2], after upper-casing; A
     * is column 0.
     */
    public static void drawLetters( Graphics g , int xPos,int yPos, String str){
    	
       int len = str.length();
	   int startX = xPos;
	   str = str.toUpperCase();
    	for( int i = 0; i<len; i++){
    		int aIndex = (str.charAt(i)-'A');
            g.setClip(startX, yPos, 8, 8);
            g.drawImage(uiImages[2], startX-aIndex*8, yPos, Graphics.LEFT | Graphics.TOP);
            startX+=8;
    	}
    }

    /**
     * Loads the picture the game-over state centres on the screen; a failure leaves it null and
     * the text-only layout is used.
     */
    private static void loadGameOverImage() {
        try {
            gameOverImage = ImageLoader.load(new StringBuffer().append("gameover").append(Config.imageExtension).toString(),
                    Config.cacheFiles, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void unloadGameOverImage() {
        gameOverImage = null;
    }

    /**
     * Any key returns to the title state.
     */
    private static void updateGameOver() {
        if (isAnyKeyPressed()) {
            setState((byte) 2);
        }
    }

    /**
     * With the picture, the text sits 10 pixels above the bottom; without it, the text is centred.
     */
    private static void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        if (gameOverImage != null) {
            int posY = (Config.screenHeight - gameOverImage.getHeight()) >> 1;
            g.drawImage(gameOverImage, (Config.screenWidth - gameOverImage.getWidth()) >> 1, posY, Graphics.TOP | Graphics.LEFT);
            gameOverImage.getHeight();
            Controller.drawOutlinedText(g, "游戏结束", Config.screenWidth >> 1, Config.screenHeight - Controller.fontHeight - 10,
                    Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 0);
        } else {
            Controller.drawOutlinedText(g, "游戏结束", Config.screenWidth >> 1, (Config.screenHeight - Controller.fontHeight) >> 1,
                    Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 0);
        }

        // Icon mode with only the right glyph.
        drawSoftKeys(g, -1, 1, false);
    }

    /**
     * Entered when the story ends: loads two header images and wraps the ending text for
     * drawCredits.
     */
    private static void loadForeword() {
        try {
            menuImages[5] = ImageLoader.load(new StringBuffer().append("foreword").append(Config.imageExtension).toString(),
                    Config.cacheFiles, 0, 0);
            menuImages[6] = ImageLoader.load(new StringBuffer().append("foreword_1").append(Config.imageExtension).toString(),
                    Config.cacheFiles, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String foreword = "一段没有结果的感情，在无奈之中化为了尘埃，绿水本无忧，因风皱面，青山原不老 ，为雪白头。"
                + "|恭喜您通关|开发人员：|www.devstudio.example|继续游戏将进入游戏二周目，装备与属性将继承。";

        /**
         * 以宽度限制重新组合文本
         */
        Controller.showPopup(
                foreword,
                null,
                Config.screenWidth - 10);

        // Scrolling starts from the bottom again.
        creditsScroll = 0;
    }

    /**
     * Drops the header images when the credits state ends.
     */
    private static void unloadForeword() {
        menuImages[5] = null;
        menuImages[6] = null;
    }

    /**
     * One pixel per update, five while fire, up or down is held; drawCredits ends the state.
     */
    private static void scrollCredits() {
        creditsScroll++;

        if (isKeyHeld(MASK_FIRE) || isKeyHeld(MASK_DOWN) || isKeyHeld(MASK_UP)) {
            creditsScroll += 4;
        }
    }

    /**
     * Unlike the intro pages, lines start just above the bottom of the screen; once the last line
     * is past the top, the title state is requested.
     */
    private static void drawCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);

        int curY = 0;
        int lineHeight = Controller.fontHeight + Controller.lineGap;

        if (menuImages[5] != null) {
            g.drawImage(menuImages[5], Config.screenWidth >> 1, curY, Graphics.TOP | Graphics.HCENTER);
            curY += menuImages[5].getHeight() + 2;
        }

        g.setClip(0, curY, Config.screenWidth, Config.screenHeight - curY);

        int textPosY = Config.screenHeight - Controller.fontHeight;//计算文本位置Y
        int scrollOffset = creditsScroll;

        for (int i = 0; i < Controller.messageLines.length; i++) {
            int color1, color2;
            int colorProgress;
            // The same fade band as paintMessage, measured from the bottom of the header.
            if (textPosY - scrollOffset < curY + lineHeight) {
                //颜色渐变时间
                color1 = 0;
                color2 = 0xFFFFFF;
                colorProgress = scrollOffset - (textPosY - (curY + lineHeight));
            } else {
                //颜色停留时间
                color1 = 0xFFFFFF;
                color2 = 0;
                colorProgress = scrollOffset;
            }

            g.setColor(Controller.fadeColor(color1, color2, colorProgress, lineHeight));
            g.drawString(Controller.messageLines[i], Config.screenWidth >> 1, textPosY - scrollOffset, Graphics.TOP | Graphics.HCENTER);

            //计算下一个文本位置
            scrollOffset -= lineHeight;
        }

        // With 10 lines of 16 pixels and a 280-pixel gap, the credits end after 160 + 280 - 16 =
        // 424 pixels of scroll.
        if (creditsScroll > (Controller.messageLines.length * lineHeight) + (textPosY - curY) - lineHeight) {
            setState((byte) 2);
        }
    }

    /**
     * Wraps the text to the given width less 6 pixels for the scroll bar and less textPadding, and
     * shows it from its first line.
     */
    public static void setDialog(String text, int width) {
        dialogLines = Controller.showPopup(text, null, width - 6 - Controller.textPadding);
        dialogLine = 0;

        // Both flags stay false until drawDialog computes them on the next paint.
        hasMoreBelow = hasMoreAbove = false;
    }

    /**
     * Moves by one line; the flags come from the last drawDialog, so a key only scrolls when the
     * previous paint showed more text in that direction.
     */
    public static void updateDialogScroll() {
        if (isKeyPressed(MASK_DOWN)) {
            if (!hasMoreBelow) {
                return;
            }
            dialogLine++;
        } else if (isKeyPressed(MASK_UP)) {
            if (!hasMoreAbove) {
                return;
            }
            dialogLine--;
            if (dialogLine < 0)
                dialogLine = 0;
        }
    }

    public static void drawDialog(Graphics g, int left, int top, int width, int maxHeight) {
        /**
         * 设定剪切
         */
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        //每页显示的文本行数，以及垂直对齐偏移量
        short rows = (short) (maxHeight / (Controller.fontHeight + Controller.lineGap));
        // Leftover height is split above and below: 200 pixels with 16-pixel lines give 12 rows
        // and a top offset of 4.
        short offsetY = (short) ((maxHeight % (Controller.fontHeight + Controller.lineGap)) >> 1);

        //文本渲染
        int startX = left + (Controller.textPadding >> 1);
        int startY = top + offsetY;

        // Set again on each paint from what actually fits.
        hasMoreBelow = false;
        for (int line = dialogLine; line < dialogLines.length; line++) {
            //判断是否已经渲染了当前页最后一行
            if (line - dialogLine >= rows) {
                hasMoreBelow = true;
                break;
            }

            drawText(g, dialogLines[line], startX, startY, Graphics.TOP | Graphics.LEFT, false);
            startY += Controller.fontHeight + Controller.lineGap;//计算下一个文本位置
        }

        // Anything before dialogLine counts as more above.
        hasMoreAbove = dialogLine > 0;

        //滚动条
        if (hasMoreBelow || hasMoreAbove) {
            // The 4-pixel scroll bar sits at the right edge, shown only when there is more text.
            drawGauge(g, left + width - 6, top + offsetY, 4, maxHeight - (offsetY << 1), rows, dialogLines.length, dialogLine);
        }
    }

    private static void drawArrow(Graphics g, int posX, int posY, int dir, int fromColor, int toColor) {
        // Draws a filled triangle 6 pixels deep with its tip at posX, posY in fromColor; when
        // toColor differs, a triangle 4 pixels deep one pixel inside it takes toColor.
        int area = 6;

        g.setColor(fromColor);
        switch (dir) {
            case 0://由上往下绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX - i, posY + i, posX + i, posY + i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX - i, posY + 1 + i, posX + i, posY + 1 + i);
                    }
                }
                break;
            case 2://由右往左绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX - i, posY - i, posX - i, posY + i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX - 1 - i, posY - i, posX - 1 - i, posY + i);
                    }
                }
                break;
            case 4://由下往上绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX - i, posY - i, posX + i, posY - i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX - i, posY - 1 - i, posX + i, posY - 1 - i);
                    }
                }
                break;
            case 6://由左往右绘制
                for (int i = 0; i < area; i++) {
                    g.drawLine(posX + i, posY - i, posX + i, posY + i);
                }
                if (fromColor != toColor) {
                    g.setColor(toColor);
                    int h = area - 2;
                    for (int i = 0; i < h; i++) {
                        g.drawLine(posX + 1 + i, posY - i, posX + 1 + i, posY + i);
                    }
                }
                break;
        }
    }

    /**
     * Left and right step the volume down or up by 10, clamped to 0..100. When neither key is
     * pressed, setVolume is not called.
     */
    public static void adjustVolume() {
        int volBack = musicVolume;
        if (isKeyPressed(MASK_LEFT)) {
            volBack -= 10;
            if (volBack < 0) {
                volBack = 0;
            }
        } else if (isKeyPressed(MASK_RIGHT)) {
            volBack += 10;
            if (volBack > 100) {
                volBack = 100;
            }
        } else {
            return;
        }

        // setVolume also stops or restarts sounds when the volume crosses 0.
        setVolume(volBack);
    }

    /**
     * Ten bars, each 7 pixels right of and 2 pixels taller than the last, with bottoms aligned; a
     * bar is filled when its threshold of 0, 10, ..., 90 is below musicVolume, so volume 30 fills
     * three.
     */
    public static void drawVolumeBar(Graphics g, int posX, int posY) {
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        //绘制音量标尺
        g.setColor(61440);
        int volBackup = 0;
        int winX = posX - 36;
        int winY = posY;
        int winW = 5;
        int winH = 3;
        int step = 10;
        int perWidth = 7;
        int perHeight = 2;
        for (int i = 0; i < step; i++) {
            if (volBackup < musicVolume) {
                g.setColor(61440);
                g.fillRect(winX, winY, winW, winH);
            }
            g.setColor(0);
            g.drawRect(winX, winY, winW, winH);
            winX += perWidth;
            winY -= perHeight;
            winH += perHeight;
            volBackup += 100 / step;
        }

        //绘制左右箭头
        drawArrow(g, posX - 35 - 20, posY - 5, 6, 0, 11571280);
        drawArrow(g, posX + 35 + 20, posY - 5, 2, 0, 11571280);
    }

    /**
     * 判断声音是否循环
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only looping sounds restart at end of media. The restart uses playingSound, the last started
        // sound, not the player that sent the event.
        try {
            // Any exception during the restart is swallowed.
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                if (loopMusic) {
                    playSound(playingSound, loopMusic);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the file list and creates one player per file; a file that fails leaves its entry null
     * for playSound to try again.
     */
    private static void loadSounds(String[] soundFiles) {
        GameScreen.soundFiles = soundFiles;
        soundPlayers = new Player[GameScreen.soundFiles.length];

        for (int i = 0; i < soundPlayers.length; i++) {
            createSound(i, GameScreen.soundFiles[i]);
        }
    }

    /**
     * Stops and closes one player and forgets it in playingSound and pausedSound. volumeControl is
     * cleared even when it belonged to another player.
     */
    private static void releaseSound(int index) {
        stopSound(index);

        if (soundPlayers[index] != null) {
            try {
                soundPlayers[index].close();
            } catch (Exception e) {
            }
        }

        soundPlayers[index] = null;

        if (index == playingSound) {
            playingSound = -1;
        }
        if (index == pausedSound) {
            pausedSound = -1;
        }

        // setVolume then skips setLevel until playSound fetches a new control.
        volumeControl = null;
    }

    /**
     * Closes every player and runs System.gc; players come back through playSound, which creates
     * them on demand.
     */
    private static void releaseAllSounds() {
        stopAllSounds();

        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null) {
                try {
                    soundPlayers[i].close();
                } catch (Exception e) {
                }
            }
            soundPlayers[i] = null;
        }

        playingSound = -1;
        pausedSound = -1;
        volumeControl = null;
        System.gc();
    }

    private static void createSound(int soundIndex, String soundPath) {
        try {
            // The MIME type comes from the extension: mid gives audio/midi and anything else
            // audio/x-wav. A path without a dot yields the whole path and is treated as wav.
            String soundType = soundPath.substring(soundPath.indexOf(".") + 1);
            System.out.println(new StringBuffer().append("sound type = ").append(soundType).toString());

            //创建播放器
            soundPlayers[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(ImageLoader.loadBytes(soundPath,
                            Config.cacheFiles)),
                    new StringBuffer().append("audio/").append(
                            soundType.equals("mid") ? "midi" : "x-wav").toString());

            // A player that comes back prefetched is deallocated, so it holds nothing until
            // playSound prefetches it again.
            if (soundPlayers[soundIndex].getState() == Player.PREFETCHED) {
                soundPlayers[soundIndex].deallocate();
            }

            //注册事件监听器
            soundPlayers[soundIndex].addPlayerListener(GameScreen.soundListener);
        } catch (Exception e) {
        }
    }

    /**
     * With volume 0 nothing plays, but a looping request is remembered so setVolume can start it
     * later. loopMusic takes the latest loop flag for playerUpdate.
     */
    static void playSound(int index, boolean loop) {
        if (musicVolume == 0) {
            if (loop) {
                pausedSound = index;
            }
            return;
        }

        // A negative index, such as playingSound when nothing has played, is ignored.
        if (index < 0) {
            return;
        }

        loopMusic = loop;

        try {
            // Released players are created again here before use.
            if (soundPlayers[index] == null) {
                createSound(index, soundFiles[index]);
            }

            // An unrealized player falls through to realize and then prefetch, a realized one only
            // prefetches, and a prefetched one is ready. A started one returns so a playing sound
            // is not restarted, and closed or unknown states are skipped.
            switch (soundPlayers[index].getState()) {
                case Player.UNREALIZED:
                    soundPlayers[index].realize();
                case Player.REALIZED:
                    soundPlayers[index].prefetch();
                    break;
                case Player.PREFETCHED:
                    break;
                case Player.STARTED:
                    return;
                default:
                    return;
            }

            // A new VolumeControl is fetched only when switching to another sound; replaying the
            // same one keeps the last control.
            if ((playingSound != index)
                    && (musicVolume > 0)) {
                volumeControl = null;
                volumeControl = (VolumeControl) ((Controllable) soundPlayers[index])
                        .getControl("VolumeControl");
                volumeControl.setLevel(musicVolume);
            }

            soundPlayers[index].start();
            // playingSound is set only after start returns; an exception leaves the old value.
            playingSound = index;
        } catch (Exception e) {
        }
    }

    /**
     * Clamps to 0 to 100 and applies it. Going to 0 remembers a started sound in pausedSound and
     * stops every player; any other value starts the remembered sound again as a loop.
     */
    private static void setVolume(int volume) {
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 100) {
            volume = 100;
        }

        musicVolume = volume;
        if (volumeControl != null) {
            volumeControl.setLevel(musicVolume);
        }

        if (musicVolume == 0) {
            // An earlier remembered sound is kept rather than replaced.
            if ((pausedSound == -1) && (playingSound != -1)) {
                pausedSound = (soundPlayers[playingSound].getState() == Player.STARTED) ? playingSound
                        : -1;
            }

            for (int i = 0; i < soundPlayers.length; i++) {
                if (soundPlayers[i] != null) {
                    try {
                        soundPlayers[i].stop();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (pausedSound != -1) {
            System.out.println(new StringBuffer().append("sndPauseIdx")
                    .append(pausedSound).toString());
            // The remembered sound is restarted as a loop and then forgotten.
            playSound(pausedSound, true);
            pausedSound = -1;
        }
    }

    /**
     * 停止特定句柄的声音的播放
     */
    private static void stopSound(int soundIndex) {
        if (musicVolume == 0) {
            return;
        }
        if (soundPlayers[soundIndex] != null) {
            try {
                soundPlayers[soundIndex].stop();
            } catch (Exception e) {
            }
        }
    }

    private static void stopAllSounds() {
        // soundPlayers is null until loadSounds runs, for example when the screen is hidden during
        // the logo state.
        if (soundPlayers != null) {
            for (int i = 0; i < soundPlayers.length; i++) {
                stopSound(i);
            }
        }
    }


    /**
     * Writes twelve bytes to the options record: volume, costScale, bonusEnabled,
     * SmsPurchase.totalSent, nextScene, autoSave, shieldEnabled, hardMode, SmsPurchase.sentCount,
     * the two bag sizes and alwaysRun. loadOptions reads them in the same order.
     */
    public static void saveOptions() {
        byte[] optionData = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // writeByte keeps only the low 8 bits, so every value here must fit a byte.
            dos.writeByte((byte) musicVolume);

            dos.writeByte((byte) costScale);

            dos.writeByte((byte) (bonusEnabled ? 1 : 0));

            dos.writeByte((byte) SmsPurchase.totalSent);

            dos.writeByte((byte) nextScene);

            dos.writeByte((byte) ((!autoSave) ? 0 : 1));
            dos.writeByte((byte) ((!shieldEnabled) ? 0 : 1));
            dos.writeByte((byte) ((!hardMode) ? 0 : 1));
            dos.writeByte((byte) SmsPurchase.sentCount);

            dos.writeByte((byte) GameConstants.equipBagSize);
            dos.writeByte((byte) GameConstants.itemBagSize);
            dos.writeByte((byte) ((!alwaysRun) ? 0 : 1));

            // The array is taken before the streams close; if writing fails, optionData stays null
            // and is passed to saveRecord as is.
            optionData = baos.toByteArray();

            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // saveOptions and saveGame write separate records, so each can be saved alone.
        BaseScreen.saveRecord(optionData, "jx2option");

    }

    /**
     * A missing record keeps the defaults; a short record sets the fields read before the end and
     * leaves the rest as they were.
     */
    private static void loadOptions() {
        byte[] optionData = loadRecord("jx2option");

        if (optionData != null) {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
                bais = new ByteArrayInputStream(optionData);
                dis = new DataInputStream(bais);

                // readByte is signed, so stored values above 127 come back negative.
                musicVolume = dis.readByte();

                costScale = (byte) dis.readByte();

                bonusEnabled = (dis.readByte() == 1);

                SmsPurchase.totalSent = dis.readByte();

                nextScene = dis.readByte();

                autoSave = (dis.readByte() == 1);
                shieldEnabled = (dis.readByte() == 1);
                hardMode = (dis.readByte() == 1);
                SmsPurchase.sentCount = dis.readByte();

                GameConstants.equipBagSize = (byte) dis.readByte();
                GameConstants.itemBagSize = (byte) dis.readByte();
                alwaysRun = (dis.readByte() == 1);

                dis.close();
                bais.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serializes the game into the jx2 record: stats and points as shorts, gold and XP as ints,
     * skill levels, story progress, map position, name, bag, both equipment tables, quick keys and
     * chest flags. loadProgress reads the same fields in the same order and types, so any change
     * must be made in both.
     */
    public static void saveGame() {
        byte[] gameData = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            //当前级别
            dos.writeShort(level);

            //属性
            dos.writeShort(baseStrength);
            dos.writeShort(baseDefense);
            dos.writeShort(baseAgility);

            dos.writeShort(baseTechnique);

            //钱
            dos.writeInt(gold);

            //掉落率水平
            dos.writeShort(World.player.hp);

            //光标位置
            dos.writeShort(mp);

            //时间
            dos.writeInt(experience);

            //连斩
            dos.writeShort(skillPoints);

            dos.writeShort(statPoints);
            // One byte per skill, so the record's layout depends on the length of skillLevels.
            for (int i = 0; i < GameConstants.skillLevels.length; i++) {
                dos.writeByte(GameConstants.skillLevels[i]);
            }

            // Story progress decides the second round's state, so it is kept with the game.
            dos.writeInt(BaseScreen.storyProgress);

            // Map position fields are written as single bytes and must fit in -128 to 127.
            dos.writeByte(World.mapGroup);
            dos.writeByte(World.mapIndex);
            dos.writeByte(World.startX);
            dos.writeByte(World.startY);
            dos.writeByte(World.startDir);
            dos.writeByte(World.startFlag);
            dos.writeByte(World.entryId);
            dos.writeShort(World.entryMap);
            // writeUTF stores the name with a 2-byte length.
            dos.writeUTF(BaseScreen.playerName);

            //背包
            byte[] bagData = bag.toBytes();
            // The bag's bytes are length-prefixed, so Inventory chooses its own format.
            dos.writeInt(bagData.length);
            dos.write(bagData);

            // Equipment ids are shorts and socket gem ids single bytes, for all 30 rows whatever
            // the usable size.
            for (int i = 0; i < equipBag.length; i++) {
                dos.writeShort(equipBag[i][0]);
                dos.writeByte(equipBag[i][1]);
                dos.writeByte(equipBag[i][2]);
                dos.writeByte(equipBag[i][3]);
            }

            for (int i = 0; i < equipped.length; i++) {
                dos.writeShort(equipped[i][0]);
                dos.writeByte(equipped[i][1]);
                dos.writeByte(equipped[i][2]);
                dos.writeByte(equipped[i][3]);
            }

            // Cooldowns are saved as shorts, so a cooldown running at save time keeps counting
            // after a load.
            for (int i = 0; i < skillSlots.length; i++) {
                dos.writeByte(skillSlots[i]);

                dos.writeShort(skillCooldowns[i]);
            }
            // Only the first column of each itemSlots row is saved.
            for (int i = 0; i < itemSlots.length; i++) {
                dos.writeByte(itemSlots[i][0]);
            }
            // One byte per chest flag.
            for (int i = 0; i < GameConstants.chestOpened.length; i++) {
                dos.writeByte(GameConstants.chestOpened[i] ? 1 : 0);
            }

            // If writing fails part way, gameData stays null and is passed to saveRecord as is.
            gameData = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BaseScreen.saveRecord(gameData, "jx2");
        System.out.println("RMS save OK");
    }

    // Restores the saved game from the "jx2" record; returns false when there is none or it is unreadable.
    private static boolean loadProgress() {
        // No record returns false, and updateMenu then shows the load-failure page.
        byte[] array = null;
        if ((array = BaseScreen.loadRecord("jx2")) != null) {
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(array);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Fields are read in saveGame's order; an exception part way leaves the fields
                // read so far already changed and returns false.
                GameScreen.level = dataInputStream.readShort();
                GameScreen.baseStrength = dataInputStream.readShort();
                GameScreen.baseDefense = dataInputStream.readShort();
                GameScreen.baseAgility = dataInputStream.readShort();
                GameScreen.baseTechnique = dataInputStream.readShort();
                GameScreen.gold = dataInputStream.readInt();
                // HP is set directly, and recalcStats below cuts it to the new maximum when it is
                // higher.
                World.player.hp = dataInputStream.readShort();
                GameScreen.mp = dataInputStream.readShort();
                GameScreen.experience = dataInputStream.readInt();
                GameScreen.skillPoints = dataInputStream.readShort();
                GameScreen.statPoints = dataInputStream.readShort();
                for (int i = 0; i < GameConstants.skillLevels.length; ++i) {
                    GameConstants.skillLevels[i] = dataInputStream.readByte();
                }
                BaseScreen.storyProgress = dataInputStream.readInt();
                World.mapGroup = dataInputStream.readByte();
                World.mapIndex = dataInputStream.readByte();
                World.startX = dataInputStream.readByte();
                World.startY = dataInputStream.readByte();
                World.startDir = dataInputStream.readByte();
                World.startFlag = dataInputStream.readByte();
                World.entryId = dataInputStream.readByte();
                World.entryMap = dataInputStream.readShort();
                BaseScreen.playerName = dataInputStream.readUTF();
                // The capacity comes from the options record, read during the logo state, before
                // the bag loads.
                GameScreen.bag.setCapacity(GameConstants.itemBagSize);
                // The length prefix written by saveGame sizes the buffer.
                final byte[] array2 = new byte[dataInputStream.readInt()];
                dataInputStream.read(array2);
                GameScreen.bag.load(array2);
                for (int j = 0; j < GameScreen.equipBag.length; ++j) {
                    GameScreen.equipBag[j][0] = dataInputStream.readShort();
                    GameScreen.equipBag[j][1] = dataInputStream.readByte();
                    GameScreen.equipBag[j][2] = dataInputStream.readByte();
                    GameScreen.equipBag[j][3] = dataInputStream.readByte();
                }
                for (int k = 0; k < GameScreen.equipped.length; ++k) {
                    GameScreen.equipped[k][0] = dataInputStream.readShort();
                    GameScreen.equipped[k][1] = dataInputStream.readByte();
                    GameScreen.equipped[k][2] = dataInputStream.readByte();
                    GameScreen.equipped[k][3] = dataInputStream.readByte();
                }
                for (int l = 0; l < GameScreen.skillSlots.length; ++l) {
                    GameScreen.skillSlots[l] = dataInputStream.readByte();
                    GameScreen.skillCooldowns[l] = dataInputStream.readShort();
                }
                for (int slot = 0; slot < GameScreen.itemSlots.length; ++slot) {
                    GameScreen.itemSlots[slot][0] = dataInputStream.readByte();
                }
                for (int flag = 0; flag < GameConstants.chestOpened.length; ++flag) {
                    GameConstants.chestOpened[flag] = (dataInputStream.readByte() == 1);
                }
                // Item counts, the XP threshold and the derived stats are computed again instead
                // of being saved.
                refreshItemSlots();
                updateExpThreshold();
                recalcStats();
                System.out.println("RMS load OK");
                return true;
            } catch (Exception obj) {
                obj.printStackTrace();
                return false;
            } finally {
                try {
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (Exception obj2) {
                    obj2.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * inputText is null while the box is shown; commandAction sets it and puts this screen back on
     * the display.
     */
    private void showTextBox(final String title, final String text, final int maxSize, final int constraints) {
        this.inputText = null;
        (this.textBox = new TextBox(title, text, maxSize, constraints)).addCommand(new Command(GameConstants.commonButtons[0], Command.OK, 1));
        this.textBox.addCommand(new Command(GameConstants.commonButtons[1], Command.BACK, 1));
        this.textBox.setCommandListener(this);
        Display.getDisplay(BaseScreen.midlet).setCurrent(this.textBox);
    }

    /**
     * Matches commands by label against commonButtons[0] for OK and [1] for back, and acts only
     * while another displayable is current.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (Display.getDisplay(BaseScreen.midlet).getCurrent() != this) {
            if (command.getLabel().compareTo(GameConstants.commonButtons[0]) == 0) {
                if (this.textBox.getString() == null || this.textBox.getString().length() == 0) {
                    this.inputText = "";
                }
                else {
                    try {
                        // Numeric input is only accepted when it parses as a number
                        if ((this.textBox.getConstraints() & 0x2) != 0x0 || (this.textBox.getConstraints() & 0x3) != 0x0) {
                            final String string;
                            // Over 6 characters, the first five characters and the rest are parsed
                            // separately; any failure makes the result empty.
                            if ((string = this.textBox.getString()).length() > 6) {
                                final String substring = string.substring(5);
                                final String substring2 = string.substring(0, 5);
                                Integer.valueOf(substring);
                                Integer.valueOf(substring2);
                            }
                            else {
                                Integer.valueOf(string);
                            }
                            this.inputText = this.textBox.getString();
                        }
                        else {
                            this.inputText = this.textBox.getString();
                        }
                    }
                    catch (Exception ex) {
                        // Rejected input gives an empty result, which updateMenu treats as keeping
                        // the old name.
                        this.inputText = "";
                    }
                }
                Display.getDisplay(BaseScreen.midlet).setCurrent(this);
            }
            // Back always gives an empty result and returns to this screen.
            if (command.getLabel().compareTo(GameConstants.commonButtons[1]) == 0) {
                this.inputText = "";
                Display.getDisplay(BaseScreen.midlet).setCurrent(this);
            }
        }
    }

    // Applies a purchased upgrade; every purchase also grants items of id 52, dropped on the ground when the bag is full.
    public static String applyUpgrade(final int n) {
        // The message for code n is returned after the change is applied and both records are
        // saved.
        final String s = SmsPurchase.resultMessages[n];
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        // Code 0: five skill points.
        if (n == 0) {
            GameScreen.skillPoints += 5;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 1) {
            // Code 1: every one of the 30 equipment rows becomes usable.
            GameConstants.equipBagSize = 30;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 2) {
            // Code 2: the item bag grows to 30 and the bag takes the new capacity at once.
            GameConstants.itemBagSize = 30;
            GameScreen.bag.setCapacity(GameConstants.itemBagSize);
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 3) {
            // Code 3: 30000 gold.
            GameScreen.gold += 30000;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 4) {
            // Code 4 refunds attribute points, 3 per level above 1, so a level 6 player gets 15,
            // and resets the base values to the new-game ones.
            GameScreen.statPoints = (short)((GameScreen.level - 1) * 3);
            GameScreen.baseStrength = 10;
            GameScreen.baseDefense = 8;
            GameScreen.baseAgility = 3;
            GameScreen.baseTechnique = 0;
            recalcStats();
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 5) {
            // Code 5 raises the XP multiplier to 3, then 6, then 9, where it stays.
            if (GameScreen.costScale < 3) {
                GameScreen.costScale = 3;
            }
            else if (GameScreen.costScale < 9) {
                GameScreen.costScale += 3;
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 6) {
            // Code 6 revives: full HP and MP, idle animation, a flash, and every attacking enemy
            // for which withinRange(..., 20) holds takes the 99999 hit of code 100.
            World.player.setHp(World.player.maxHp);
            mp = maxMp;
            World.player.changeState(0, true);
            World.spawn(-1, -1, 5, 0, 0, -32752, 0, World.player.posX, World.player.posY);
            GameScreen.paused = true;
            // Enemies are checked from slot 1, after the player.
            for (int i = 1; i < World.count; ++i) {
                if (World.actors[i].active) {
                    final Enemy enemy;
                    if ((enemy = (Enemy)World.actors[i]).isAttacking() && World.player.withinRange(World.actors[i], 20)) {
                        resolveAttack(enemy, 100);
                    }
                }
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            // The restore sound plays through Controller, not through playSound.
            Controller.playSound(Controller.restoreSound);
        }
        else if (n == 7) {
            // Code 7 sets bonusEnabled.
            GameScreen.bonusEnabled = true;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 8) {
            // Code 8 sets shieldEnabled, which stops checkScriptEvents from starting purchase 8
            // again in scene 22.
            GameScreen.shieldEnabled = true;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 26) {
            // Code 26 sets hardMode; onLevelEnd returns to the title after codes 8 and 26.
            GameScreen.hardMode = true;
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 9 || n == 10 || n == 11 || n == 12 || n == 13) {
            final short n2;
            final boolean e;
            // Codes 9 to 13 map to marketEquipIds[0..4]; if the equipment bag is full, it drops as a
            // type -7 object instead of an item.
            if (!(e = addEquipment(n2 = (short)GameConstants.marketEquipIds[n - 9]))) {
                World.spawn(-1, -1, -7, (int)n2, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 14 || n == 15 || n == 16 || n == 17 || n == 18 || n == 19 || n == 20 || n == 21 || n == 22 || n == 23 || n == 24) {
            // Codes 14 to 24 map to marketGemIds[0..10], and this item is granted on top of the four
            // id-52 items.
            final byte b7 = GameConstants.marketGemIds[n - 14];
            b = bag.addItem(b7);
            if (!b) {
                World.spawn(-1, -1, -6, (int)b7, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b = bag.addItem(52);
            if (!b) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b2 = bag.addItem(52);
            if (!b2) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b3 = bag.addItem(52);
            if (!b3) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
            b4 = bag.addItem(52);
            if (!b4) {
                World.spawn(-1, -1, -6, 52, 0, 0, 0, World.player.posX, World.player.posY);
            }
        }
        else if (n == 25) {
            // Code 25 only sets alwaysRun and grants no id-52 items.
            GameScreen.alwaysRun = true;
        }
        // Both records are saved after every call, unknown codes included.
        saveGame();
        saveOptions();
        return s;
    }

    /**
     * For codes 8 and 26 the game returns to the title state; other codes do nothing.
     */
    public static void onLevelEnd(final int n) {
        if (n == 8 || n == 26) {
            setState((byte)2);
        }
    }

    /**
     * True when no actor after the player (slot 0) reports isAttacking; every slot counted must
     * hold an Enemy.
     */
    public static boolean allDone() {
        byte b = 0;
        for (int i = 1; i < World.count; ++i) {
            final Enemy enemy;
            if ((enemy = (Enemy)World.actors[i]).isAttacking()) {
                ++b;
            }
        }
        return b == 0;
    }

    /**
     * True when the enemy's HP equals n x 20: n = 3 matches 60 HP.
     */
    public static boolean hasState(final Enemy enemy, final int n) {
        return enemy.hp == (0 + n * 10 << 1);
    }

    // Decodes a UTF-8 resource by hand, skipping the byte order mark.
    public static String readUtf8Resource(final String resourceName) {
        // The resource is opened through the midlet's class.
        final DataInputStream dataInputStream = new DataInputStream(((Object) BaseScreen.midlet).getClass().getResourceAsStream(resourceName));
        final StringBuffer sb = new StringBuffer();
        String utf8String = null;
        try {
            int n;
            while ((n = dataInputStream.read()) != -1) {
                final byte b;
                int n2;
                int n3;
                // Three-byte sequences (lead 1110xxxx) give 4 + 6 + 6 bits; 65279 is U+FEFF and is
                // dropped.
                if ((0xF0 & (b = (byte)n)) == 224) {
                    n2 = ((b & 0xF) << 6) + (dataInputStream.readByte() & 0x3F);
                    if ((n3 = (n2 << 6) + (dataInputStream.readByte() & 0x3F)) != 65279) {
                        sb.append((char)n3);
                    }
                }
                else if ((b & 0xE0) == 192) {
                    // Two-byte sequences give 5 + 6 bits.
                    if ((n3 = ((b & 0x1F) << 6) + (dataInputStream.readByte() & 0x3F)) != 65279) {
                        sb.append((char)n3);
                    }
                }
                else if ((b & 0x80) == 0x0) {
                    // Single bytes below 0x80 are plain ASCII; four-byte sequences and stray
                    // continuation bytes match no test and are skipped.
                    sb.append((char)(b & 0xFF));
                }
            }
            utf8String = new String(sb);
            System.out.println(utf8String);
        }
        catch (Exception ex) {
        }
        // null when reading fails before the text is built.
        return utf8String;
    }

    /**
     * Draws a horizontal bar of width pixels filled to value / max in one of three colours.
     */
    public static void drawProgressBar(final Graphics graphics, final int x, final int y, final int width, final int value, final int max, final int color) {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // Two outlines, a light one 1 pixel outside a black one, around a 4-pixel fill.
        graphics.setColor(13225215);
        graphics.drawRect(x - 2, y - 1, width + 3, 7);
        graphics.setColor(0);
        graphics.drawRect(x - 1, y, width + 1, 5);
        int rgb = 0;
        if (color == 0) {
            rgb = 16776960;
        }
        else if (color == 1) {
            rgb = 48370;
        }
        else if (color == 2) {
            rgb = 22565;
        }
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.setColor(rgb);
        // The value is multiplied before the division to keep precision; 30 of 120 on a width of
        // 60 fills 15 pixels. max must not be 0, and a color outside 0 to 2 fills black.
        graphics.fillRect(x, y + 1, value * width / max, 4);
    }

    /**
     * Sizes every flake array to count and scatters the flakes over a 240 x 320 area with fall
     * speeds from randomRange(3, 8), drift from randomRange(3, 10) and one of 10 frames.
     */
    private static void initSnow(final int count) {
        GameScreen.snowCount = count;
        GameScreen.windSpeed = 0;
        GameScreen.windTimer = 0;
        GameScreen.snowFrames = new int[GameScreen.snowCount];
        GameScreen.snowX = new int[GameScreen.snowCount];
        GameScreen.snowY = new int[GameScreen.snowCount];
        GameScreen.snowFallSpeed = new byte[GameScreen.snowCount];
        GameScreen.snowDrift = new byte[GameScreen.snowCount];
        for (int i = 0; i < GameScreen.snowCount; ++i) {
            GameScreen.snowX[i] = Controller.randomRange(0, 239);
            GameScreen.snowY[i] = Controller.randomRange(0, 319);
            GameScreen.snowFallSpeed[i] = (byte)Controller.randomRange(3, 8);
            GameScreen.snowDrift[i] = (byte)Controller.randomRange(3, 10);
            GameScreen.snowFrames[i] = Controller.randomRange(0, 9);
        }
    }

    // Moves and draws the snowflakes; the wind changes at random intervals.
    private static void drawSnow(final Graphics graphics) {
        // The clip covers the view area from Config, not the whole screen.
        graphics.setClip(0, 0, Config.viewWidth, Config.viewHeight);
        if (GameScreen.windTimer > 1) {
            --GameScreen.windTimer;
        }
        else {
            // nextInt can be negative, so % 100 gives -99 to 99: the wind lasts 200 plus -79 to 79
            // paints and its speed is -9 to 9.
            GameScreen.windTimer = 200 + GameScreen.random.nextInt() % 100 * 80 / 100;
            GameScreen.windSpeed = GameScreen.random.nextInt() % 100 * 10 / 100;
        }
        int digits = 0;
        for (int i = 0; i < GameScreen.snowCount; ++i) {
            // One random number supplies the drift digits for nine flakes
            if (i % 9 == 0) {
                digits = GameScreen.random.nextInt();
            }
            GameScreen.snowY[i] += GameScreen.snowFallSpeed[i];
            // Flakes that fall below the view restart at Config.areaTop.
            if (GameScreen.snowY[i] > Config.viewHeight) {
                GameScreen.snowY[i] = Config.areaTop;
            }
            GameScreen.snowX[i] += GameScreen.snowDrift[i] + GameScreen.windSpeed;
            // Flakes leaving on the right wrap to 0, and flakes left of areaLeft move one view
            // width to the right.
            if (GameScreen.snowX[i] > Config.viewWidth) {
                GameScreen.snowX[i] = 0;
            }
            if (GameScreen.snowX[i] < Config.areaLeft) {
                GameScreen.snowX[i] += Config.viewWidth;
            }
            // A negative draw gives a negative digit, and that counts as below 2, so such draws only
            // ever lower the drift.
            final int digit = digits % 10;
            digits /= 10;
            if (digit > 8) {
                GameScreen.snowDrift[i]++;
            }
            if (digit < 2) {
                GameScreen.snowDrift[i]--;
            }
            if (GameScreen.snowDrift[i] < 0) {
                GameScreen.snowDrift[i] = 0;
            }
            // Drift above 5 is set to 4, so after the first paints it stays within 0 to 5.
            if (GameScreen.snowDrift[i] > 5) {
                GameScreen.snowDrift[i] = 4;
            }
            GameScreen.sprites.paint(graphics, GameScreen.snowFrames[i], GameScreen.snowX[i], GameScreen.snowY[i], false, false);
            // Each flake's frame cycles through 0 to 9, one step per paint.
            GameScreen.snowFrames[i]++;
            if (GameScreen.snowFrames[i] >= 10) {
                GameScreen.snowFrames[i] = 0;
            }
        }
    }
}
