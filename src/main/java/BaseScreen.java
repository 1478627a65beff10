import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its loop: a thread calls update() and then paints, timeUnit times a
 * second. Keys are kept as bit masks: held, pressed this update, and tapped (released this update).
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    public static final int MASK_UP = 1;
    public static final int MASK_DOWN = 2;
    public static final int MASK_LEFT = 4;
    public static final int MASK_RIGHT = 8;
    public static final int MASK_STAR = 16384;
    public static final int MASK_POUND = 32768;
    public static final int MASK_LEFT_SOFT = 65536;
    public static final int MASK_RIGHT_SOFT = 131072;
    public static final int MASK_FIRE = 1048576;

    /** Updates per second. */
    public static final int timeUnit = 10;

    public static XMessage midlet;
    /** Pauses update() while the canvas is hidden. */
    public static boolean busy = false;
    /** When set, the left soft key confirms and the right one cancels. */
    public static boolean mirrorSoftKeys = false;
    public static String playerName = "";
    /** Story progress: the task page shows storyTexts pair storyProgress. */
    public static int storyProgress = 0;
    public static int frameCount = 0;

    private static int heldKeys;
    private static int pressedKeys;
    private static int tappedKeys;
    private static int pendingPressed;
    private static int pendingReleased;
    private static Hashtable stores = new Hashtable();
    boolean running = true;

    public BaseScreen(XMessage main) {
        midlet = main;
    }

    public abstract void update();

    /** Releases what the screen holds; called when the program shuts down. */
    public abstract void onTick();

    public void run() {
        long period = 1000 / timeUnit;
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            long rest = period - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One turn of the loop: takes the keys of this update, updates, and paints while it runs. */
    void tick() {
        synchronized (BaseScreen.class) {
            pressedKeys = pendingPressed;
            tappedKeys = pendingReleased;
            pendingPressed = 0;
            pendingReleased = 0;
        }
        update();
        frameCount++;
        if (running) {
            repaint();
            serviceRepaints();
        }
    }

    protected void hideNotify() {
        busy = true;
    }

    protected void showNotify() {
        busy = false;
    }

    private int maskOf(int keyCode) {
        if (keyCode == Config.leftSoftKey) {
            return MASK_LEFT_SOFT;
        }
        if (keyCode == Config.rightSoftKey) {
            return MASK_RIGHT_SOFT;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return MASK_STAR;
        }
        if (keyCode == KEY_POUND) {
            return MASK_POUND;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return MASK_UP;
            case DOWN:
                return MASK_DOWN;
            case LEFT:
                return MASK_LEFT;
            case RIGHT:
                return MASK_RIGHT;
            case FIRE:
                return MASK_FIRE;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (BaseScreen.class) {
            heldKeys |= mask;
            pendingPressed |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = maskOf(keyCode);
        synchronized (BaseScreen.class) {
            heldKeys &= ~mask;
            pendingReleased |= mask;
        }
    }

    /** Down now, or pressed during this update. */
    public static boolean isKeyHeld(int mask) {
        return ((heldKeys | pressedKeys) & mask) != 0;
    }

    /** Went down since the last update. */
    public static boolean isKeyPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** Came up since the last update: a whole press. */
    public static boolean isKeyTapped(int mask) {
        return (tappedKeys & mask) != 0;
    }

    public static boolean isAnyKeyPressed() {
        return pressedKeys != 0;
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(MASK_LEFT_SOFT);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(MASK_RIGHT_SOFT);
    }

    public static boolean isConfirmPressed() {
        return isKeyPressed(MASK_FIRE | (mirrorSoftKeys ? MASK_LEFT_SOFT : MASK_RIGHT_SOFT));
    }

    public static boolean isCancelPressed() {
        return isKeyPressed(mirrorSoftKeys ? MASK_RIGHT_SOFT : MASK_LEFT_SOFT);
    }

    /** Either soft key or fire: leaves a page that only shows text. */
    public static boolean isContinuePressed() {
        return isConfirmPressed() || isCancelPressed();
    }

    /** Forgets the keys of this update, so a press does not carry into a new state. */
    public static void resetScene() {
        synchronized (BaseScreen.class) {
            pressedKeys = 0;
            tappedKeys = 0;
            pendingPressed = 0;
            pendingReleased = 0;
        }
    }

    public static void setFontSize(int pixels) {
        int size = pixels < 12 ? Font.SIZE_SMALL : pixels < 16 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        Controller.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        Controller.softKeyWidth = Controller.font.stringWidth(GameConstants.commonButtons[5]);
    }

    /** Opens the game's record stores once, so saving later only writes. */
    public static void openResources() {
        openStore("jx2option");
        openStore("jx2");
    }

    private static RecordStore openStore(String name) {
        RecordStore store = (RecordStore) stores.get(name);
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
                stores.put(name, store);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return store;
    }

    /** Keeps data as the one record of the store name. */
    public static void saveRecord(byte[] data, String name) {
        if (data == null) {
            return;
        }
        RecordStore store = openStore(name);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The record saved under name, or null when there is none. */
    public static byte[] loadRecord(String name) {
        RecordStore store = openStore(name);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } catch (Exception e) {
            return null;
        }
    }

    /** The colour of text on the game's frames. */
    public static final int TEXT_COLOR = 0x583808;

    /**
     * Draws text at the anchor. With plain set the whole text takes the current colour; otherwise
     * [C:RRGGBB]...[/C] runs take their own colour and the rest TEXT_COLOR.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, boolean plain) {
        Font font = g.getFont();
        StringBuffer visible = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("[C:", i)) {
                i += 9;
            } else if (text.startsWith("[/C]", i)) {
                i += 3;
            } else {
                visible.append(text.charAt(i));
            }
        }
        int width = font.stringWidth(visible.toString());
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        anchor = (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) | Graphics.LEFT;
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        int base = g.getColor();
        int i = 0;
        while (i < text.length()) {
            int color = TEXT_COLOR;
            if (text.startsWith("[C:", i)) {
                color = Integer.parseInt(text.substring(i + 3, i + 9), 16);
                i += 10;
            }
            int end = text.length();
            int open = text.indexOf("[C:", i);
            int close = text.indexOf("[/C]", i);
            if (open != -1) {
                end = open;
            }
            if (close != -1 && close < end) {
                end = close;
            }
            String run = text.substring(i, end);
            g.setColor(plain ? base : color);
            g.drawString(run, x, y, anchor);
            x += font.stringWidth(run);
            i = end == close ? end + 4 : end;
        }
        g.setColor(base);
    }

    /** MIDP drawRegion: the w x h region at (sx, sy) of image, transformed, anchored at (x, y). */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h,
            int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Stops the loop, releases the sounds and ends the program. */
    public void exitGame() {
        running = false;
        onTick();
        midlet.notifyDestroyed();
    }
}
