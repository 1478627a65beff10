import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw bytes from the jar, keeping them for the next request when asked to.
 */
public final class ImageLoader {

    private static Hashtable cache = new Hashtable();

    public static void init() {
        cache = new Hashtable();
    }

    /** The image name, or null when it is missing. */
    public static Image load(String name, boolean keep, int width, int height) {
        Image image = (Image) cache.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name);
            } catch (Exception e) {
                System.out.println("no image " + name);
                return null;
            }
            if (keep) {
                cache.put(name, image);
            }
        }
        return image;
    }

    /** The bytes of the resource name, or null when it is missing. */
    public static byte[] loadBytes(String name, boolean keep) {
        byte[] data = (byte[]) cache.get(name);
        if (data != null) {
            return data;
        }
        InputStream in = ImageLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            System.out.println("no resource " + name);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
            if (keep) {
                cache.put(name, data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
