import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Platform services for the game: the font and text layout, colour fades, random numbers, the
 * event state the world runs in, and sending SMS.
 */
public final class Controller {

    /** A map is loading. */
    public static final int STATE_LOADING = 0;
    /** An event or a scene change holds the hero. */
    public static final int STATE_GAME = 1;
    /** The hero is free: menus open and soft keys show. */
    public static final int STATE_READY = 2;

    public static final int screenMenu = 0;
    public static final int screenGame = 1;

    public static Font font = Font.getDefaultFont();
    public static int fontHeight = 16;
    public static int lineGap = 2;
    public static int textPadding = 6;
    public static int softKeyWidth = 12;
    /** The lines of the text last laid out by showPopup. */
    public static String[] messageLines = new String[0];
    /** Index into GameConstants.soundFiles of the sound a revival plays. */
    public static int restoreSound = 1;

    private static int state = STATE_LOADING;
    private static int screen = screenGame;
    private static Random random = new Random();

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static int getScreen() {
        return screen;
    }

    public static void setScreen(int newScreen) {
        screen = newScreen;
    }

    /** True when the phone offers record stores, so the game can keep its saves open. */
    public static boolean isConnected() {
        try {
            RecordStore.listRecordStores();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void playSound(int index) {
        GameScreen.playSound(index, false);
    }

    /** A random number from min up to, but not including, max. */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (random.nextInt() & 0x7fffffff) % (max - min);
    }

    /** A random number from min to max, both included. */
    public static int randomRange(int min, int max) {
        return randomInt(min, max + 1);
    }

    /** The colour step/total of the way from to towards from. */
    public static int fadeColor(int from, int to, int step, int total) {
        if (step < 0) {
            step = 0;
        }
        if (step > total) {
            step = total;
        }
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xff;
            int b = (to >> shift) & 0xff;
            color |= (b + (a - b) * step / total) << shift;
        }
        return color;
    }

    /**
     * Breaks text into lines no wider than width: '|' starts a new line, and a [C:RRGGBB]...[/C]
     * run keeps its colour across a break. The lines are kept in messageLines and returned.
     */
    public static String[] showPopup(String text, Object unused, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        String colour = null;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (text.startsWith("[C:", i)) {
                colour = text.substring(i, i + 10);
                line.append(colour);
                i += 9;
                continue;
            }
            if (text.startsWith("[/C]", i)) {
                colour = null;
                line.append("[/C]");
                i += 3;
                continue;
            }
            int w = font.charWidth(c);
            if (c == '|' || lineWidth + w > width) {
                if (colour != null) {
                    line.append("[/C]");
                }
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                if (colour != null) {
                    line.append(colour);
                }
                if (c == '|') {
                    continue;
                }
            }
            line.append(c);
            lineWidth += w;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        messageLines = new String[lines.size()];
        lines.copyInto(messageLines);
        return messageLines;
    }

    /** Draws text in colour over an outline of outlineColor one pixel around it. */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
            int outlineColor, int color, int style) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Sends content as a text message to number; false when the phone cannot send it. */
    public static boolean sendMessage(String content, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(content);
            connection.send(message);
            return true;
        } catch (Throwable t) {
            System.out.println("sms failed: " + t);
            return false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
