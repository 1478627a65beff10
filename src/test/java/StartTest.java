/*
 * Follows the game from launch to the title. The splash runs in state 0 for at least five time
 * units of frames, then comes the sound prompt, where the right soft key mutes the music. Loading
 * follows in state 1, and the title in state 2 has one player per sound file and its cursor on
 * entry 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void splashThenSoundPromptThenLoadingThenTitle() throws Exception {
        GameDriver.start();
        GameDriver.step(1);
        assertEquals(0, GameScreen.stateCode);
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return GameScreen.menuPhase == 1;
            }
        });
        assertTrue("the splash lasts its five seconds", BaseScreen.frameCount >= 5 * BaseScreen.timeUnit);
        GameDriver.paint();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("no mutes the sound", 0, GameScreen.musicVolume);
        assertEquals(1, GameScreen.stateCode);
        GameDriver.paint();
        GameDriver.until(new GameDriver.Check() {
            public boolean done() {
                return GameScreen.stateCode == 2;
            }
        });
        assertEquals(GameScreen.soundFiles.length, GameScreen.soundPlayers.length);
        assertEquals(0, GameScreen.titleCursor);
        GameDriver.paint();
    }
}
