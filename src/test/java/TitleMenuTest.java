/*
 * Checks the title screen through key presses: the cursor's wraparound, volume in settings, help
 * scrolling, the about page, a key sequence that turns cheatMode on, and continue with no save.
 * The title is reached once for the class. Because screenState and titleCursor persist between
 * tests, each test sets them itself. The tests show entry 1 as continue, 2 as settings (screen 2),
 * 3 as help (screen 1) and 4 as about (screen 3).
 */
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class TitleMenuTest {

    @BeforeClass
    public static void toTitle() throws Exception {
        GameDriver.toTitle();
    }

    /**
     * Sets screen 0, puts the cursor on the entry, and presses FIRE to open it.
     */
    private static void choose(int entry) {
        GameScreen.screenState = 0;
        GameScreen.titleCursor = entry;
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void entriesWrapBothWays() {
        GameScreen.screenState = 0;
        GameScreen.titleCursor = 0;
        // LEFT from entry 0 wraps to 5 and RIGHT from 5 wraps to 0, so six entries go around.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(5, GameScreen.titleCursor);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameScreen.titleCursor);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameScreen.titleCursor);
    }

    @Test
    public void settingsStepTheVolumeByTenWithinBounds() {
        choose(2);
        assertEquals(2, GameScreen.screenState);
        // From 90, two RIGHT presses stop at 100, not 110, and LEFT steps back by 10.
        GameScreen.musicVolume = 90;
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(100, GameScreen.musicVolume);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(90, GameScreen.musicVolume);
        // LEFT from 10 mutes (0), and music is then requested while muted; raising the volume must
        // give that music a new VolumeControl, not the one captured while muted.
        GameScreen.musicVolume = 10;
        GameDriver.press(GameDriver.LEFT);
        GameScreen.playSound(2, true);
        VolumeControl muted = GameScreen.volumeControl;
        GameDriver.press(GameDriver.RIGHT);
        assertNotNull(GameScreen.volumeControl);
        assertNotSame("music asked for while muted gets its own volume control", muted, GameScreen.volumeControl);
        GameDriver.paint();
        // The right soft key leaves settings for title screen 0.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        choose(3);
        assertEquals(1, GameScreen.screenState);
        // The scroll flags are read after a paint, once the frame has been drawn; each DOWN or UP
        // moves dialogLine by one.
        GameDriver.paint();
        assertTrue(GameScreen.hasMoreBelow);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameScreen.dialogLine);
        GameDriver.paint();
        assertTrue(GameScreen.hasMoreAbove);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, GameScreen.dialogLine);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() {
        choose(4);
        assertEquals(3, GameScreen.screenState);
        GameDriver.paint();
        // After painting, the about text splits into three lines, and here the left soft key goes
        // back.
        assertEquals(3, GameScreen.dialogLines.length);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void cheatSequenceRenamesTheHero() {
        GameScreen.screenState = 0;
        GameScreen.cheatIndex = 0;
        // Seven keys of the sequence leave cheatMode off; the eighth, a second RIGHT, turns it on
        // and changes playerName.
        int[] keys = {GameDriver.UP, GameDriver.DOWN, GameDriver.UP, GameDriver.DOWN,
                GameDriver.LEFT, GameDriver.LEFT, GameDriver.RIGHT};
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
        }
        assertTrue(!GameScreen.cheatMode);
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(GameScreen.cheatMode);
        assertEquals("\u963f\u7532", BaseScreen.playerName);
    }

    @Test
    public void aWrongKeyRestartsTheCheatSequence() {
        GameScreen.screenState = 0;
        GameScreen.cheatIndex = 0;
        GameDriver.press(GameDriver.UP);
        // LEFT where DOWN was expected, after UP, sets cheatIndex back to 0.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameScreen.cheatIndex);
    }

    @Test
    public void continueWithoutASaveSaysSo() {
        choose(1);
        // With no save, continue opens screen 5 with MenuScreen status 1; FIRE and one frame then
        // return to the title, screen 0 with stateCode 2.
        assertEquals(5, GameScreen.screenState);
        assertEquals(1, MenuScreen.getStatus());
        GameDriver.paint();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.step(1);
        assertEquals(0, GameScreen.screenState);
        assertEquals(2, GameScreen.stateCode);
    }
}
