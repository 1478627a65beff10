/*
 * Goes to the title screen, puts the cursor on entry 5 and presses fire, then expects the loop
 * flag cleared and every sound player slot emptied.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ExitTest {

    @Test
    public void exitEndsTheProgramAndReleasesTheSounds() throws Exception {
        GameDriver.toTitle();
        GameScreen.titleCursor = 5;
        GameDriver.screen.running = true;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(false, GameDriver.screen.running);
        for (int i = 0; i < GameScreen.soundPlayers.length; i++) {
            assertNull(GameScreen.soundPlayers[i]);
        }
    }
}
