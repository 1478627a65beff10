/*
 * Drives the running game through GameDriver to check how play ends and goes on: a purchase prompt
 * when a map is entered, death with its revival prompt, beating the boss, a fresh new game,
 * pausing, and restoring a save. The title is reached once for the class. Before each test, unless
 * stateCode is already 8 (in play), the setup waits for the title's stateCode 2, picks the first
 * title entry and starts a new game. The game keeps its state in static fields of GameScreen,
 * World, SmsPurchase and BaseScreen, which carry over from test to test, so each test sets the
 * fields it relies on.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ways play ends and goes on: the temple's gate, death, the boss, pausing, saving. */
public class StoryTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.toTitle();
    }

    @Before
    public void inPlay() {
        // Reset to -1 so that a later check for purchaseState 0 can only pass on a prompt raised
        // during this test.
        SmsPurchase.purchaseState = -1;
        // The death test turns cheatMode off before its fatal hit, so it is switched back on here
        // for every test.
        GameScreen.cheatMode = true;
        // Continuing to state 8 counts as being in play, so a new game is started only when play
        // has not already begun.
        if (GameScreen.stateCode != 8) {
            GameDriver.until(new GameDriver.Check() {
                public boolean done() {
                    return GameScreen.stateCode == 2;
                }
            });
            // Screen 0 with cursor 0 picks the first title entry, the one newGame starts from.
            GameScreen.screenState = 0;
            GameScreen.titleCursor = 0;
            GameDriver.newGame();
        }
        // Menu state 0 closes any menu the previous test left open, such as the pause menu (state
        // 1).
        GameScreen.setMenuState((byte) 0);
    }

    /**
     * The parameter is final so the anonymous Check may read it; the call blocks in
     * GameDriver.until until stateCode equals it.
     */
    private static void toState(final int state) {
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return GameScreen.stateCode == state;
            }
        });
    }

    @Test
    public void theTempleOutskirtsAskForTheirPurchaseAndNoLeadsToTheTitle() {
        GameScreen.shieldEnabled = false;
        GameDriver.enterMap(22, 7, 12, 0);
        // Entering this map raises the purchase prompt at once (state 0) with entry 8 selected;
        // the right soft key declines it, and the game falls back to the title (state 2).
        assertEquals(0, SmsPurchase.purchaseState);
        assertEquals(8, SmsPurchase.selectedIndex);
        GameDriver.paint();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        toState(2);
    }

    @Test
    public void deathAsksForTheRevivalThenEndsTheGame() {
        GameDriver.enterMap(23, 2, 10, 2);
        Enemy monster = GameDriver.find(21);
        GameDriver.standBy(monster);
        // With cheatMode off, evasion 0 and 1 hp, the monster's next hit is fatal.
        GameScreen.cheatMode = false;
        GameScreen.evasion = 0;
        World.player.setHp(1);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return SmsPurchase.purchaseState == 0;
            }
        });
        // While the revival prompt is up, the hero shows gid 24 and entry 6 is selected.
        assertEquals(24, World.player.gid);
        assertEquals(6, SmsPurchase.selectedIndex);
        // FIRE accepts the revival; the test waits for purchaseState 4 before declining with the
        // right soft key.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return SmsPurchase.purchaseState == 4;
            }
        });
        GameDriver.paint();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // No sale goes through, so hp stays 0; the game moves to state 9, and FIRE from there
        // returns to the title.
        assertEquals("no purchase was made", 0, World.player.hp);
        toState(9);
        GameDriver.paint();
        GameDriver.press(GameDriver.FIRE);
        toState(2);
    }

    @Test
    public void beatingTheBossRollsTheCreditsAndContinueStartsTheSecondRound() {
        // Loading this map starts the boss's speech, and FIRE is pressed until that event ends.
        World.loadMap(28, 2, 9, 18, 4, 0, false, 0);
        assertTrue("the boss speaks", World.isEventRunning());
        GameDriver.pressUntil(GameDriver.FIRE, new GameDriver.Check() {
            public boolean done() {
                return !World.isEventRunning();
            }
        });
        // A 100-point hit on the boss (kind 19) ends the fight: state 10 rolls the credits once
        // painted, then the title returns.
        GameScreen.resolveAttack(GameDriver.find(19), 100);
        toState(10);
        GameDriver.paint();
        toState(2);
        GameScreen.screenState = 0;
        // Title entry 1 is continue; after the boss it leads to state 8 in scene 0 at tile (12,
        // 53), since pixel positions divided by tileSize give tiles.
        GameScreen.titleCursor = 1;
        GameDriver.press(GameDriver.FIRE);
        toState(8);
        assertEquals(0, World.scene);
        assertEquals(12, World.player.posX / Config.tileSize);
        assertEquals(53, World.player.posY / Config.tileSize);
        assertEquals(0, GameScreen.nextScene);
    }

    @Test
    public void aNewGameStartsTheStoryAfresh() {
        // These three fields are dirtied first, so the asserts below prove that newGame resets
        // them.
        GameConstants.chestOpened[0] = true;
        BaseScreen.storyProgress = 1;
        GameScreen.nextScene = 5;
        GameScreen.setState((byte) 2);
        toState(2);
        GameScreen.screenState = 0;
        GameScreen.titleCursor = 0;
        GameDriver.newGame();
        assertFalse("the chest is closed again", GameConstants.chestOpened[0]);
        assertEquals("the task starts over", 0, BaseScreen.storyProgress);
        assertEquals("continue goes back to the saved place", 0, GameScreen.nextScene);
    }

    @Test
    public void hidingTheGameDuringPlayPausesItAndAKeyGoesOn() throws Exception {
        GameDriver.enterMap(0, 25, 30, 4);
        MIDletAccess host = MIDletBridge.getMIDletAccess(BaseScreen.midlet);
        // Pausing and then restarting the app through MicroEmulator's bridge acts like hiding the
        // game; the sleep gives the resume time to take effect before menuState is read.
        host.pauseApp();
        host.startApp();
        Thread.sleep(300);
        // The game comes back in menu state 1, the pause, and FIRE resumes play (state 0).
        assertEquals(1, GameScreen.menuState);
        GameDriver.paint();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameScreen.menuState);
    }

    @Test
    public void continueRestoresTheSavedGame() {
        GameDriver.enterMap(23, 5, 12, 2);
        GameScreen.level = 3;
        GameScreen.gold = 1234;
        GameScreen.bag.addItem(20);
        GameScreen.equipBag[0][0] = 50;
        GameScreen.equipBag[0][1] = 9;
        // The save records level 3, 1234 gold, item 20 and equipment slot (50, 9); these are then
        // overwritten so that only loading the save can bring them back.
        GameScreen.saveGame();
        GameScreen.level = 1;
        GameScreen.gold = 0;
        GameScreen.bag.clear();
        GameScreen.equipBag[0][0] = -1;
        GameScreen.setState((byte) 2);
        toState(2);
        GameScreen.titleCursor = 1;
        // Continue from the title must restore every saved value, place the hero in scene 23 at
        // tile (5, 12), and leave equipped[0][0] at 0.
        GameDriver.press(GameDriver.FIRE);
        toState(8);
        assertEquals(3, GameScreen.level);
        assertEquals(1234, GameScreen.gold);
        assertTrue(GameScreen.bag.indexOf(20) >= 0);
        assertEquals(50, GameScreen.equipBag[0][0]);
        assertEquals(9, GameScreen.equipBag[0][1]);
        assertEquals(0, GameScreen.equipped[0][0]);
        assertEquals(23, World.scene);
        assertEquals(5, World.player.posX / Config.tileSize);
        assertEquals(12, World.player.posY / Config.tileSize);
    }
}
