import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen, shows it and starts its loop.
 */
public class XMessage extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.showNotify();
        }
    }

    /** The host pauses the MIDlet when it hides it, and starts it again when it shows it. */
    protected void pauseApp() {
        screen.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.onTick();
        }
    }
}
