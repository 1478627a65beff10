/*
 * Plays a new game in the village: the opening event, walking, wading, talking, the shop pages,
 * and the sign that leads out. Tests run in name order, so the test starting "aNew" runs first and
 * sees the opening before any other test moves the hero. The other tests place the hero with
 * GameDriver.enterMap, hold or press keys over a number of frames, and compare single pixels of a
 * painted frame with known images to check what is drawn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A new game in the village: the opening, walking, talking, the NPC pages and the exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.toTitle();
        GameDriver.startNewGame();
    }

    @Test
    public void aNewGameOpensTheVillageWithItsOpeningEvent() {
        // A new game starts in scene 0 at tile (25, 28), with the opening event running and the
        // controller in STATE_GAME.
        assertEquals(0, World.scene);
        assertEquals(25, World.player.posX / Config.tileSize);
        assertEquals(28, World.player.posY / Config.tileSize);
        assertTrue(World.isEventRunning());
        assertEquals(Controller.STATE_GAME, Controller.getState());
        GameDriver.paint();
        GameDriver.pressUntil(GameDriver.FIRE, new GameDriver.Check() {
            public boolean done() {
                return !World.isEventRunning();
            }
        });
        // Ten frames after the event ends, the HUD has slid in (panelState 1), the minimap exists,
        // and the controller is in STATE_READY.
        GameDriver.step(10);
        assertEquals("the HUD has slid in", 1, GameScreen.panelState);
        assertNotNull("the minimap", GameScreen.miniMap);
        assertEquals(Controller.STATE_READY, Controller.getState());
        GameDriver.paint();
    }

    @Test
    public void theHeroWalksOnTheVillageAnimation() {
        GameDriver.enterMap(0, 25, 30, 4);
        int y = World.player.posY;
        // The key is held for 10 frames instead of pressed once, so the walk cycle (gid 69) shows
        // and the hero moves down at least 16 pixels; two frames after release he stands (gid 15).
        GameDriver.screen.keyPressed(GameDriver.DOWN);
        GameDriver.step(10);
        assertEquals(69, World.player.gid);
        assertTrue(World.player.posY >= y + 16);
        GameDriver.screen.keyReleased(GameDriver.DOWN);
        GameDriver.step(2);
        assertEquals(15, World.player.gid);
    }

    @Test
    public void wadingThroughShallowWaterSplashes() {
        GameDriver.enterMap(0, 4, 41, 2);
        // Tile (4, 41) of map 0 is 13; walking right from there is held until an object of kind 86
        // appears. Tile (18, 40), type 12, is then painted as well.
        assertEquals(13, World.getTile(0, 4, 41));
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return GameDriver.find(86) != null;
            }
        });
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        GameDriver.enterMap(0, 18, 40, 2);
        assertEquals(12, World.getTile(0, 18, 40));
        GameDriver.paint();
    }

    @Test
    public void talkingToAVillagerRunsHisDialogue() {
        GameDriver.enterMap(0, 25, 30, 4);
        GameDriver.step(10);
        // Ten frames of settling come first; FIRE beside villager kind 18 starts the dialogue
        // event, during which the bottom bar must be hidden until 10 frames after the event ends.
        GameDriver.standBy(GameDriver.find(18));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(World.isEventRunning());
        assertFalse("the HUD's bottom bar covers the talk box", showsBottomBar());
        GameDriver.pressUntil(GameDriver.FIRE, new GameDriver.Check() {
            public boolean done() {
                return !World.isEventRunning();
            }
        });
        GameDriver.step(10);
        assertTrue("the HUD is back", showsBottomBar());
    }

    /** Whether the screen shows the HUD's bottom bar where it stands over the talk box. */
    private static boolean showsBottomBar() {
        // Equal means the painted frame shows uiImages[28]'s pixel (8, 7) at (20, screenHeight -
        // 20), where the bar would stand.
        return pixel(GameScreen.uiImages[28], 8, 7) == pixel(GameDriver.paint(), 20, Config.screenHeight - 20);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads one ARGB pixel into a one-element array, with a scan length of 1.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void theShopkeepersOpenTheirPages() {
        int[] kinds = {15, 26, 29};
        for (int i = 0; i < kinds.length; i++) {
            // The map is entered again on each pass so every shopkeeper (kinds 15, 26, 29) is
            // reached from the same start; FIRE is held across one frame, menu state 1 means the
            // page is open, and state 0 closes it before the next pass.
            GameDriver.enterMap(0, 25, 30, 4);
            GameDriver.standBy(GameDriver.find(kinds[i]));
            GameDriver.screen.keyPressed(GameDriver.FIRE);
            GameDriver.step(1);
            GameDriver.screen.keyReleased(GameDriver.FIRE);
            assertEquals(1, GameScreen.menuState);
            GameDriver.paint();
            GameScreen.setMenuState((byte) 0);
        }
    }

    @Test
    public void theEastSignLeadsToTheField() throws IOException {
        GameDriver.enterMap(0, 25, 30, 4);
        Enemy sign = GameDriver.find(1);
        GameDriver.standBy(sign);
        // The sign's screen position is its world position minus the camera, 4 pixels up, where
        // the first pixel of the sign image must appear.
        assertEquals("the sign is drawn on the tile where FIRE reaches it", pixel(Image.createImage("/lubiao.png"), 0, 0),
                pixel(GameDriver.paint(), sign.posX - World.cameraX(), sign.posY - World.cameraY() - 4));
        // FIRE at the sign switches to STATE_LOADING; six frames later scene 23 is loaded and
        // ready.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(Controller.STATE_LOADING, Controller.getState());
        GameDriver.paint();
        GameDriver.step(6);
        assertEquals(23, World.scene);
        assertTrue(World.isReady());
    }
}
