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
    private static Image buffer;

    static void start() throws Exception {
        Headless.main(new String[]{"--logCallLocation", "false", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "XMessage"});
        for (int i = 0; i < 200 && GameScreen.soundListener == null; i++) {
            Thread.sleep(50);
        }
        screen = GameScreen.soundListener;
        screen.running = false;
        Thread.sleep(300);
        buffer = Image.createImage(240, 320);
    }

    /** Runs updates of the game, each painted as the loop would. */
    static void step(int updates) {
        for (int i = 0; i < updates; i++) {
            screen.tick();
            screen.paint(buffer.getGraphics());
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        step(1);
        screen.keyReleased(keyCode);
        step(1);
    }

    static void hold(int keyCode, int updates) {
        screen.keyPressed(keyCode);
        step(updates);
        screen.keyReleased(keyCode);
        step(1);
    }

    static void until(Check check) {
        for (int i = 0; i < 3000 && !check.done(); i++) {
            step(1);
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
        screen.paint(buffer.getGraphics());
        return buffer;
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

    /** From the title: a new game, through the name prompt and the story, to its opening event. */
    static void startNewGame() {
        press(FIRE);
        press(FIRE);
        pressUntil(RIGHT_SOFT, new Check() {
            public boolean done() {
                return GameScreen.stateCode == 8 && World.isPlaying();
            }
        });
    }

    /** From the title: a new game, past its opening event, into play. */
    static void newGame() {
        startNewGame();
        pressUntil(FIRE, new Check() {
            public boolean done() {
                return !World.isEventRunning();
            }
        });
    }

    /** Opens map at tile (x, y), as a change of map does, and lets it settle. */
    static void enterMap(int map, int x, int y, int dir) {
        World.loadMap(map, 2, x, y, dir, 0, true, -1);
        step(2);
    }

    /** The first active actor of kind, or null. */
    static Enemy find(int kind) {
        for (int i = 1; i < World.count; i++) {
            if (World.actors[i].active && World.actors[i].kind == kind) {
                return (Enemy) World.actors[i];
            }
        }
        return null;
    }

    /** Puts the hero one tile left of actor, facing it. */
    static void standBy(Actor actor) {
        World.player.posX = actor.posX - Config.tileSize;
        World.player.posY = actor.posY;
        World.player.setDirection(2);
    }
}
