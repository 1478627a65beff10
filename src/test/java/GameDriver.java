import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in the emulator, stops its loop and drives its GameScreen update by update.
 */
final class GameDriver {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    interface Check {
        boolean done();
    }

    static GameScreen screen;

    static void start() throws Exception {
        Headless.main(new String[]{"--logCallLocation", "false", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "XMessage"});
        for (int i = 0; i < 200 && GameScreen.soundListener == null; i++) {
            Thread.sleep(50);
        }
        screen = GameScreen.soundListener;
        screen.running = false;
        Thread.sleep(300);
    }

    static void step(int updates) {
        for (int i = 0; i < updates; i++) {
            screen.tick();
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.tick();
        screen.keyReleased(keyCode);
        screen.tick();
    }

    static void hold(int keyCode, int updates) {
        screen.keyPressed(keyCode);
        step(updates);
        screen.keyReleased(keyCode);
        screen.tick();
    }

    static void until(Check check) {
        for (int i = 0; i < 3000 && !check.done(); i++) {
            screen.tick();
        }
        assertTrue("the game never got there", check.done());
    }

    /** Presses keyCode until check holds. */
    static void pressUntil(int keyCode, Check check) {
        for (int i = 0; i < 300 && !check.done(); i++) {
            press(keyCode);
        }
        assertTrue("the game never got there", check.done());
    }

    static Image paint() {
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        return image;
    }

    /** Starts the game and answers the sound prompt with yes. */
    static void toTitle() throws Exception {
        start();
        until(new Check() {
            public boolean done() {
                return GameScreen.stateCode == 0 && GameScreen.menuPhase == 1;
            }
        });
        press(LEFT_SOFT);
        until(new Check() {
            public boolean done() {
                return GameScreen.stateCode == 2;
            }
        });
    }

    /** From the title: a new game, through the name prompt and the story, into play. */
    static void newGame() {
        press(FIRE);
        press(FIRE);
        pressUntil(RIGHT_SOFT, new Check() {
            public boolean done() {
                return GameScreen.stateCode == 8 && World.isPlaying();
            }
        });
        pressUntil(FIRE, new Check() {
            public boolean done() {
                return !World.isEventRunning();
            }
        });
    }
}
