import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One animation set, read from a .ani file. Layout: a byte that is 1 when the set holds three
 * views per animation (up, side, down); the image names (a byte count, then UTF strings); the
 * frames (a short count, then per frame a byte part count and per part: byte image, shorts
 * sx, sy, w, h, ox, oy, the offset from the actor's feet); the animations (a short count, then per
 * animation a byte length and per step: short frame, byte ticks). Images are shared by name
 * through put().
 */
public final class ImageCache {

    private static Hashtable images = new Hashtable();

    public boolean directional;
    private String[] names = new String[0];
    private short[][] frames = new short[0][];
    private short[][] animations = new short[0][];

    public static void put(String name, Image image) {
        images.put(name, image);
    }

    public void load(DataInputStream in) throws IOException {
        directional = in.readByte() == 1;
        names = new String[in.readByte()];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
        }
        frames = new short[in.readShort()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[in.readByte() * 7];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = j % 7 == 0 ? in.readByte() : in.readShort();
            }
        }
        animations = new short[in.readShort()][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new short[in.readByte() * 2];
            for (int j = 0; j < animations[i].length; j += 2) {
                animations[i][j] = in.readShort();
                animations[i][j + 1] = in.readByte();
            }
        }
    }

    /** Loads the images the set draws from. */
    public void build() {
        for (int i = 0; i < names.length; i++) {
            if (images.get(names[i]) == null) {
                Image image = ImageLoader.load(names[i] + Config.imageExtension, Config.cacheFiles, 0, 0);
                if (image != null) {
                    images.put(names[i], image);
                }
            }
        }
    }

    public void release() {
        for (int i = 0; i < names.length; i++) {
            images.remove(names[i]);
        }
    }

    /** The index of animation anim as seen facing dir; facing left draws the side view mirrored. */
    public int animationFor(int anim, int dir) {
        if (directional) {
            anim += dir == 0 ? 0 : dir == 4 ? 2 : 1;
        }
        return anim;
    }

    public int length(int anim) {
        return animations[anim].length >> 1;
    }

    public int frameAt(int anim, int step) {
        return animations[anim][step << 1];
    }

    public int ticksAt(int anim, int step) {
        return animations[anim][(step << 1) + 1];
    }

    /** Draws frame with its origin at (x, y), mirrored as asked. */
    public void paint(Graphics g, int frame, int x, int y, boolean flipX, boolean flipY) {
        short[] parts = frames[frame];
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        for (int p = 0; p < parts.length; p += 7) {
            Image image = (Image) images.get(names[parts[p]]);
            if (image == null) {
                continue;
            }
            int w = parts[p + 3];
            int h = parts[p + 4];
            int dx = flipX ? x - parts[p + 5] - w : x + parts[p + 5];
            int dy = flipY ? y - parts[p + 6] - h : y + parts[p + 6];
            g.drawRegion(image, parts[p + 1], parts[p + 2], w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }
}
