/*
 * Drives the menu pages that open over play by pressing keys through GameDriver, then checks the
 * game's static fields and the text of the box the page shows. The game is started once for the
 * whole class, so every test shares one session and its static state. The @Before step resets the
 * menu, any purchase, the bag and all equipment, so each test starts from play with nothing open.
 * Each test must leave the game in play with no menu open, through closeMenu or by going back into
 * play, because the next @Before asserts state code 8.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The pages MenuScreen opens over play, driven key by key through the running game.
 */
public class MenuPagesTest {

    /**
     * GameDriver's key codes under the names these tests press them by: FIRE confirms and the
     * right soft key backs out.
     */
    private static final int UP = GameDriver.UP;
    private static final int DOWN = GameDriver.DOWN;
    private static final int LEFT = GameDriver.LEFT;
    private static final int RIGHT = GameDriver.RIGHT;
    private static final int OK = GameDriver.FIRE;
    private static final int BACK = GameDriver.RIGHT_SOFT;

    /**
     * Runs once for the class, so every test below works on the same started game.
     */
    @BeforeClass
    public static void play() throws Exception {
        GameDriver.toTitle();
        GameDriver.newGame();
    }

    /**
     * Asserts play (state 8, the state startNewGame waits for), then undoes what an earlier test
     * may have left. It closes the menu, cancels any purchase, cuts the bag to four slots and
     * empties it, and sets every equipment cell to -1. It then recomputes the stats so attack and
     * defence match the cleared gear.
     */
    @Before
    public void inPlayWithNothingOpen() {
        assertEquals(8, GameScreen.stateCode);
        GameScreen.menuState = 0;
        SmsPurchase.purchaseState = -1;
        GameScreen.bag.setCapacity(4);
        GameScreen.bag.clear();
        for (int i = 0; i < GameScreen.equipBag.length; i++) {
            clear(GameScreen.equipBag[i]);
        }
        for (int i = 0; i < GameScreen.equipped.length; i++) {
            clear(GameScreen.equipped[i]);
        }
        GameScreen.recalcStats();
    }

    /**
     * Marks every cell of one row as -1, the value these tests treat as an empty slot.
     */
    private static void clear(int[] row) {
        for (int k = 0; k < row.length; k++) {
            row[k] = -1;
        }
    }

    private static MenuScreen menu() {
        return GameScreen.activeMenu;
    }

    /**
     * Sets menuState to 1 before handing the page to the active menu. It then paints once, as the
     * loop would after an update, so the page is drawn before the first key.
     */
    private static void open(int page) {
        GameScreen.menuState = 1;
        menu().handleAction((byte) page);
        GameDriver.paint();
    }

    /**
     * GameDriver.press runs one update with the key down and one after its release.
     */
    private static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
        }
    }

    /** Presses keys, paints the page, and checks the box that is then open. */
    private static void says(String text, int... keys) {
        press(keys);
        GameDriver.paint();
        assertEquals(text, menu().boxText);
    }

    /** Checks the box in the update key goes down in, then lets the key go. */
    private static void holdSays(String text, int key) {
        // Ticks by hand instead of using GameDriver.press, which would run a second update after
        // the release. The text checked here is the box shown while the key is still down. The
        // save flows show that the next update can replace it: confirmTexts[2] becomes
        // confirmTexts[3].
        GameDriver.screen.keyPressed(key);
        GameDriver.screen.tick();
        GameDriver.paint();
        assertEquals(text, menu().boxText);
        GameDriver.screen.keyReleased(key);
        GameDriver.screen.tick();
    }

    /** Backs out level by level, holding the key a few updates as a player does. */
    private static void closeMenu() {
        // Stops as soon as menuState is 0. After eight rounds it gives up, and the assertion below
        // reports the menu still open.
        for (int i = 0; i < 8 && GameScreen.menuState != 0; i++) {
            GameDriver.hold(BACK, 3);
        }
        // Two more updates let any page that the released key would open show up, so the assertion
        // below catches it.
        GameDriver.step(2);
        assertEquals("closing does not open another page", 0, GameScreen.menuState);
    }

    /**
     * Adds one each of slots consecutive ids; fill(8, 3) adds items 8, 9 and 10, which the tests
     * use to take up the rest of the four-slot bag.
     */
    private static void fill(int id, int slots) {
        for (int i = 0; i < slots; i++) {
            GameScreen.bag.addItem(id + i);
        }
    }

    @Test
    public void statusSpendsAttributePointsOnlyWhileThereAreSome() {
        // One point to spend. Accepting it raises strength and attack by one and leaves zero
        // points, so the later try on defence opens no box.
        GameScreen.statPoints = 1;
        int strength = GameScreen.baseStrength;
        int attack = GameScreen.attack;
        open(0);
        // Two confirms reach the prompt with confirmTexts[1]; the third press below accepts it.
        says(GameConstants.confirmTexts[1], OK, OK);
        press(OK);
        assertEquals(strength + 1, GameScreen.baseStrength);
        assertEquals(attack + 1, GameScreen.attack);
        assertEquals(0, GameScreen.statPoints);
        int defense = GameScreen.baseDefense;
        // With no points left, the defence entry shows no box (null) and defence stays the same.
        says(null, DOWN, OK);
        assertEquals(defense, GameScreen.baseDefense);
        closeMenu();
    }

    @Test
    public void potionsAreUsedPutOnAHotkeyAndDropped() {
        // Two of item 0 share bag slot 0, since countAt(0) falls from 2 to 1 after one use.
        GameScreen.bag.addItem(0);
        GameScreen.bag.addItem(0);
        // HP starts at 1, so the heal can be read exactly as 1 plus itemData[1].
        World.player.hp = 1;
        open(0);
        press(RIGHT, OK, OK);
        GameDriver.paint();
        press(OK);
        assertTrue(menu().boxText.startsWith(GameConstants.craftMessages[0] + GameConstants.craftMessages[1] + "1/"));
        press(OK);
        assertEquals(1 + Config.itemData[1], World.player.hp);
        assertEquals(1, GameScreen.bag.countAt(0));

        // These presses put slot 0 on a hotkey: itemSlots[1] ends up holding 0 in its first cell
        // and 1 in its second.
        press(OK, DOWN, OK, DOWN, OK);
        assertEquals(0, GameScreen.itemSlots[1][0]);
        assertEquals(1, GameScreen.itemSlots[1][1]);

        // Dropping asks with bagFullMessages[1]. Accepting empties bag slot 0 and also clears the
        // hotkey cell that pointed at it.
        says(GameConstants.bagFullMessages[1], OK, DOWN, DOWN, OK);
        press(OK);
        assertEquals(-1, GameScreen.bag.itemAt(0));
        assertEquals(-1, GameScreen.itemSlots[1][0]);
        closeMenu();
    }

    @Test
    public void gemsAreInlaidForGoldIntoAFreeSocket() {
        // Piece 0 is worn in row 0, with cells 1 onward at -1 after the reset. Two of item 16 sit
        // in bag slot 0.
        GameScreen.equipped[0][0] = 0;
        GameScreen.bag.addItem(16);
        GameScreen.bag.addItem(16);
        GameScreen.recalcStats();
        int attack = GameScreen.attack;
        // At 999 gold the first inlay is refused with craftResultTexts[4], and nothing changes.
        GameScreen.gold = 999;
        open(0);
        press(RIGHT, OK, OK, OK);
        GameDriver.paint();
        says(GameConstants.craftMessages[5], OK);
        says(GameConstants.craftResultTexts[4], OK);
        press(OK);

        // At 1500 gold the inlay goes through. It costs 1000 (1500 down to 500), puts item 16 in
        // cell 1, leaves one gem in the bag and raises attack by itemData[16 * 3 + 1].
        GameScreen.gold = 1500;
        says(GameConstants.craftResultTexts[3], OK, OK);
        assertEquals(16, GameScreen.equipped[0][1]);
        assertEquals(500, GameScreen.gold);
        assertEquals(1, GameScreen.bag.countAt(0));
        assertEquals(attack + Config.itemData[16 * 3 + 1], GameScreen.attack);
        press(OK);

        // A second inlay with the remaining gem ends with craftResultTexts[2].
        says(GameConstants.craftResultTexts[2], OK, OK, OK);
        press(OK);
        closeMenu();
    }

    @Test
    public void piecesAreEquippedDetailedUnequippedSortedAndDropped() {
        // Piece 0 is worn in slot 0 and piece 3 sits in bag row 1, leaving row 0 empty.
        GameScreen.equipped[0][0] = 0;
        GameScreen.equipBag[1][0] = 3;
        open(0);
        press(RIGHT, RIGHT, OK);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, OK);
        GameDriver.paint();
        press(DOWN, DOWN, OK);
        // Sorting moved piece 3 up from bag row 1 to the empty row 0.
        assertEquals(3, GameScreen.equipBag[0][0]);
        assertEquals(-1, GameScreen.equipBag[1][0]);

        // Equipping swaps the two pieces: piece 3 is now worn, and the old piece 0 takes its bag
        // row.
        press(OK, OK);
        assertEquals(3, GameScreen.equipped[0][0]);
        assertEquals(0, GameScreen.equipBag[0][0]);

        // The detail view fills dialogLines, and the piece's name is the first line.
        press(UP, UP, UP, UP, UP, OK, OK);
        GameDriver.paint();
        assertEquals(Config.equipNames[3], GameScreen.dialogLines[0]);
        // Unequipping puts piece 3 into the first free bag row, which is row 1.
        press(BACK, DOWN, OK);
        assertEquals(-1, GameScreen.equipped[0][0]);
        assertEquals(3, GameScreen.equipBag[1][0]);

        // With piece 27 worn in slot 1, unequipping it shows bagFullMessages[0] and the piece
        // stays on.
        GameScreen.equipped[1][0] = 27;
        says(GameConstants.bagFullMessages[0], DOWN, OK, DOWN, OK);
        assertEquals(27, GameScreen.equipped[1][0]);
        press(OK, BACK);

        // Dropping piece 3 from bag row 1 asks with bagFullMessages[1], and accepting clears that
        // row.
        says(GameConstants.bagFullMessages[1], DOWN, DOWN, DOWN, DOWN, DOWN, OK, DOWN, DOWN, DOWN, OK);
        press(OK);
        assertEquals(-1, GameScreen.equipBag[1][0]);
        closeMenu();
    }

    @Test
    public void skillsAreLearnedInTreeOrderAndPutOnHotkeys() {
        // All skill levels go to 0 except skill 12, which is set to 1 so it can be put on a hotkey
        // at the end.
        for (int i = 0; i < GameConstants.skillLevels.length; i++) {
            GameConstants.skillLevels[i] = 0;
        }
        GameConstants.skillLevels[12] = 1;
        GameScreen.skillPoints = 1;
        open(0);
        press(LEFT, LEFT, LEFT, LEFT, OK);
        GameDriver.paint();
        // With one point, learning skill 0 first shows skillMessages[3]. Accepting raises it to
        // level 1 and uses up the point.
        says(GameConstants.skillMessages[3], OK, OK);
        press(OK);
        assertEquals(1, GameConstants.skillLevels[0]);
        assertEquals(0, GameScreen.skillPoints);
        // The same entry with no point left shows skillMessages[1].
        says(GameConstants.skillMessages[1], OK, OK);
        press(OK);
        says(GameConstants.skillMessages[4], DOWN, DOWN, OK);
        press(OK, BACK);

        GameScreen.skillPoints = 1;
        // With a point back, the entry one row down and one column right shows skillMessages[0],
        // and nothing is learned.
        says(GameConstants.skillMessages[0], DOWN, RIGHT, OK, OK);
        press(OK, BACK);
        // At level 9, skill 1 shows skillMessages[2] when learning is tried again.
        GameConstants.skillLevels[1] = 9;
        says(GameConstants.skillMessages[2], UP, OK, OK);
        press(OK, BACK);

        // On the last tab, the detail view's first line starts with the same four characters as
        // skillDescriptions[25]. The hotkey steps then put skill 12 into skillSlots[1].
        press(RIGHT, RIGHT, RIGHT, RIGHT, OK, DOWN, OK);
        GameDriver.paint();
        assertEquals(GameConstants.skillDescriptions[25].substring(0, 4), GameScreen.dialogLines[0].substring(0, 4));
        press(BACK, DOWN, OK);
        GameDriver.paint();
        press(DOWN, OK);
        assertEquals(12, GameScreen.skillSlots[1]);
        closeMenu();
    }

    @Test
    public void systemSavesOnlyAClearedMapAndSellsTheSaveOtherwise() {
        // A known gold value, so the saved record can be checked below.
        GameScreen.bonusEnabled = true;
        GameScreen.gold = 4321;
        // While the last actor is of kind 21, saving is refused with confirmTexts[4]. Its real
        // kind is put back before the next confirm, so that save goes through.
        Enemy monster = (Enemy) World.actors[World.count - 1];
        int kind = monster.kind;
        monster.kind = 21;
        open(0);
        says(GameConstants.confirmTexts[4], LEFT, OK, DOWN, OK);
        monster.kind = kind;
        press(OK);
        // The save shows confirmTexts[2] in the update the key goes down, then confirmTexts[3]
        // after it.
        holdSays(GameConstants.confirmTexts[2], OK);
        assertEquals(GameConstants.confirmTexts[3], menu().boxText);
        byte[] save = BaseScreen.loadRecord("jx2");
        // Bytes 10 to 13 of record jx2 hold gold, high byte first. 4321 is 0x10E1, so the bytes
        // are 0, 0, 16 and 225.
        assertEquals(4321, ((save[10] & 0xff) << 24) | ((save[11] & 0xff) << 16) | ((save[12] & 0xff) << 8) | (save[13] & 0xff));
        press(OK);

        // With bonusEnabled off, the same confirm starts purchase 7 at state 0 instead of saving.
        // Back cancels it to -1 and leaves the menu open.
        GameScreen.bonusEnabled = false;
        press(OK);
        assertEquals(7, SmsPurchase.selectedIndex);
        assertEquals(0, SmsPurchase.purchaseState);
        GameDriver.paint();
        press(BACK);
        assertEquals(-1, SmsPurchase.purchaseState);
        assertEquals(1, GameScreen.menuState);

        // Each RIGHT on the volume page adds 10, so 50 becomes 60.
        GameScreen.musicVolume = 50;
        press(DOWN, OK);
        GameDriver.paint();
        press(RIGHT);
        assertEquals(60, GameScreen.musicVolume);
        press(OK, DOWN, OK);
        GameDriver.paint();
        assertTrue(GameScreen.hasMoreBelow);
        press(DOWN);
        assertEquals(1, GameScreen.dialogLine);
        // Backing out and moving up three entries to confirm opens page 14.
        press(BACK, UP, UP, UP, OK);
        assertEquals(14, menu().page);
        closeMenu();
    }

    @Test
    public void systemGoesBackToTheTitle() {
        // Confirming confirmTexts[0] sends the game back to the title (state 2). newGame then
        // brings it back into play, as the next @Before needs.
        open(0);
        press(LEFT, OK, UP);
        GameDriver.paint();
        says(GameConstants.confirmTexts[0], OK);
        press(OK);
        GameDriver.step(1);
        assertEquals(2, GameScreen.stateCode);
        GameDriver.newGame();
    }

    @Test
    public void softKeysOpenTheMenuAndTheBlackMarketWhichStartsPurchases() {
        // In play, the left soft key opens page 0 of the menu and the right soft key opens page
        // 14.
        press(GameDriver.LEFT_SOFT);
        assertEquals(1, GameScreen.menuState);
        assertEquals(0, menu().page);
        closeMenu();
        press(BACK);
        assertEquals(14, menu().page);
        GameDriver.paint();
        // Each column is one entry of page 14. entries is the number of DOWN presses to reach it,
        // moves the DOWN presses inside it, and codes the purchase index expected. The first two
        // entries open a sub-list that needs a paint and a confirm, plus one more back to leave.
        // For example, i = 1 is two DOWNs, OK, two DOWNs, paint, OK, giving index 16.
        int[] entries = {0, 1, 2, 7};
        int[] moves = {1, 2, 0, 0};
        int[] codes = {10, 16, 0, 5};
        for (int i = 0; i < entries.length; i++) {
            for (int k = 0; k < entries[i]; k++) {
                press(DOWN);
            }
            press(OK);
            for (int k = 0; k < moves[i]; k++) {
                press(DOWN);
            }
            if (i < 2) {
                GameDriver.paint();
                press(OK);
            }
            assertEquals(codes[i], SmsPurchase.selectedIndex);
            assertEquals(0, SmsPurchase.purchaseState);
            press(BACK);
            assertEquals(-1, SmsPurchase.purchaseState);
            if (i < 2) {
                press(BACK);
            }
            // Reopens page 14 before the next entry is tried.
            menu().handleAction((byte) 14);
        }
        closeMenu();
    }

    @Test
    public void itemShopBuysAsManyAsFitAndSells() {
        // With 100 gold, two RIGHTs raise the quantity to 3. Buying leaves 40, so three cost 60,
        // or 20 each.
        GameScreen.gold = 100;
        open(15);
        press(OK, RIGHT, RIGHT);
        GameDriver.paint();
        assertEquals(3, menu().quantity);
        press(OK);
        assertEquals(40, GameScreen.gold);
        assertEquals(3, GameScreen.bag.countAt(0));
        says(GameConstants.shopPriceTexts[0], OK);
        press(OK);

        // The four slots now hold items 8, 9 and 10 plus 98 of item 0 (3 + 95). Buying then gives
        // shopPriceTexts[1], takes 20 gold and brings item 0 to 99, so only one is bought.
        GameScreen.gold = 1000;
        fill(8, 3);
        for (int i = 0; i < 95; i++) {
            GameScreen.bag.addItem(0);
        }
        says(GameConstants.shopPriceTexts[1], OK);
        assertEquals(99, GameScreen.bag.countAt(0));
        assertEquals(980, GameScreen.gold);
        press(OK, BACK);

        // Selling a lone item 9 pays itemData[9 * 3 + 2], the third of its three values, and
        // empties slot 0.
        GameScreen.bag.clear();
        GameScreen.bag.addItem(9);
        press(DOWN, OK);
        GameDriver.paint();
        says(GameConstants.shopPriceTexts[4] + Config.itemData[9 * 3 + 2] + GameConstants.shopPriceTexts[5], OK);
        press(OK);
        assertEquals(980 + Config.itemData[9 * 3 + 2], GameScreen.gold);
        assertEquals(-1, GameScreen.bag.itemAt(0));
        press(BACK);

        // Starting from 0 gold, selling piece 2 adds exactly equipPrice(2), which is 2400, and
        // empties bag row 0.
        GameScreen.gold = 0;
        GameScreen.equipBag[0][0] = 2;
        press(DOWN, OK);
        GameDriver.paint();
        press(OK, OK, OK);
        assertEquals(2400, MenuScreen.equipPrice(2));
        assertEquals(2400, GameScreen.gold);
        assertEquals(-1, GameScreen.equipBag[0][0]);
        closeMenu();
    }

    @Test
    public void couponsAreExchangedForPiecesAndGems() {
        // Five of item 52 in bag slot 0.
        for (int i = 0; i < 5; i++) {
            GameScreen.bag.addItem(52);
        }
        open(15);
        press(DOWN, DOWN, DOWN, OK);
        GameDriver.paint();
        // The box prices a piece at 4 coupons, so after the exchange one of the five remains and
        // couponEquipIds[0] sits in bag row 0.
        says(GameConstants.shopPriceTexts[7] + 4 + GameConstants.shopPriceTexts[8], OK);
        press(OK);
        assertEquals(GameConstants.couponEquipIds[0], GameScreen.equipBag[0][0]);
        assertEquals(1, GameScreen.bag.countAt(0));
        says(GameConstants.shopPriceTexts[6], OK, OK);
        press(OK);

        // Three more coupons make four. With bag row 1 also holding a piece, the piece exchange
        // gets bagFullMessages[0].
        for (int i = 0; i < 3; i++) {
            GameScreen.bag.addItem(52);
        }
        GameScreen.equipBag[1][0] = 0;
        says(GameConstants.bagFullMessages[0], OK, OK);
        press(OK);
        // With items 8, 9 and 10 filling the other item slots, the gem exchange gets
        // shopPriceTexts[9] and all four coupons stay.
        fill(8, 3);
        says(GameConstants.shopPriceTexts[9], UP, OK, OK);
        press(OK);
        assertEquals(4, GameScreen.bag.countAt(0));

        // Freeing slot 3 lets the gem exchange through: it spends 2 coupons (4 down to 2) and puts
        // the last id of couponGemIds into slot 3.
        GameScreen.bag.removeAt(3);
        press(OK, OK);
        assertEquals(GameConstants.couponGemIds[GameConstants.couponGemIds.length - 1], GameScreen.bag.itemAt(3));
        assertEquals(2, GameScreen.bag.countAt(0));
        closeMenu();
    }

    @Test
    public void recoveryHealsAndSaves() {
        // On page 8 the first confirm refills HP and MP. The entry below it saves with the same
        // two-step box as the system save.
        World.player.hp = 1;
        GameScreen.mp = 0;
        open(8);
        press(OK);
        assertEquals(World.player.maxHp, World.player.hp);
        assertEquals(GameScreen.maxMp, GameScreen.mp);
        press(DOWN);
        holdSays(GameConstants.confirmTexts[2], OK);
        assertEquals(GameConstants.confirmTexts[3], menu().boxText);
        press(OK);
        closeMenu();
    }

    @Test
    public void blacksmithForgesAPurplePieceOrDropsItWhenTheBagIsFull() {
        // 29999 gold gets craftIntroTexts[4]. 60000 is enough, and forging takes 30000, exactly
        // one more than the refused amount.
        GameScreen.gold = 29999;
        open(11);
        says(GameConstants.craftIntroTexts[4], OK);
        press(OK);

        GameScreen.gold = 60000;
        says(GameConstants.craftIntroTexts[1], OK);
        // Ten updates pass before the forged piece and the box are read.
        GameDriver.step(10);
        int id = GameScreen.equipBag[0][0];
        assertEquals(2, id % 3);
        assertEquals(GameConstants.craftIntroTexts[2] + Config.equipNames[id], menu().boxText);
        assertEquals(30000, GameScreen.gold);
        press(OK);

        // With bag row 1 taken as well, the next forge puts the piece into the world as an actor
        // of kind -7. The box then ends with craftIntroTexts[5]. The test finds that actor and
        // removes it.
        GameScreen.equipBag[1][0] = 0;
        press(OK);
        GameDriver.step(10);
        assertTrue(menu().boxText.endsWith(GameConstants.craftIntroTexts[5]));
        Actor dropped = null;
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i].active && World.actors[i].kind == -7) {
                dropped = World.actors[i];
            }
        }
        assertNotNull(dropped);
        World.removeActor(dropped);
        assertEquals(0, GameScreen.gold);
        // These keys leave the page, and one more update shows the menu fully closed.
        press(OK, RIGHT, OK);
        GameDriver.step(1);
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void hidingTheGameOpensThePausePageThatAnyKeyCloses() {
        // hideNotify followed by showNotify opens page 13 over play, and the next key closes it.
        GameDriver.screen.hideNotify();
        GameDriver.screen.showNotify();
        assertEquals(1, GameScreen.menuState);
        assertEquals(13, menu().page);
        GameDriver.paint();
        press(OK);
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void merchantAndOldMapPagesOpenAndClose() {
        // With 0 gold, selling piece 0 on page 16 leaves gold equal to equipPrice(0).
        GameScreen.gold = 0;
        GameScreen.equipBag[0][0] = 0;
        open(16);
        press(OK);
        GameDriver.paint();
        press(BACK, DOWN, OK, OK, OK, OK);
        assertEquals(MenuScreen.equipPrice(0), GameScreen.gold);
        closeMenu();

        // On page 21, DOWN then confirm keeps the menu open.
        open(21);
        press(DOWN, OK);
        assertEquals(1, GameScreen.menuState);
        closeMenu();
    }

    @Test
    public void everyPageDrawsItsViews() {
        // Walks every tab of page 0, statusLabels.length of them, painting each one. On all tabs
        // except 4 and 5 it also opens an entry and backs out. Afterwards a mini map exists and no
        // box is open.
        GameScreen.bag.addItem(0);
        GameScreen.equipBag[0][0] = 5;
        open(0);
        for (int tab = 0; tab < GameConstants.statusLabels.length; tab++) {
            GameDriver.paint();
            if (tab != 4 && tab != 5) {
                press(OK);
                GameDriver.paint();
                press(BACK);
            }
            press(RIGHT);
        }
        assertNotNull(GameScreen.miniMap);
        assertNull(menu().boxText);
        closeMenu();
    }
}
