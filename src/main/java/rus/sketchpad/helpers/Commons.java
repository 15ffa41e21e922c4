package rus.sketchpad.helpers;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.swing.ImageIcon;

/**
 * Older name of the stream and file helpers; the work is done by {@link IoUtils}.
 */
public class Commons {

    private Commons() {
    }

    public static boolean nullSafeEquals(Object o1, Object o2) {
        return IoUtils.nullSafeEquals(o1, o2);
    }

    public static String readStreamFully(Reader reader) throws IOException {
        return IoUtils.readString(reader);
    }

    /**
     * Reads the stream as text in the platform charset.
     */
    public static String readStreamFully(InputStream stream) throws IOException {
        // This uses the platform default charset, unlike IoUtils.readUtf8, which reads UTF-8.
        return IoUtils.readString(new InputStreamReader(stream));
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        IoUtils.copyStream(in, out);
    }

    public static void copyFile(File from, File to) throws IOException {
        IoUtils.copyFile(from, to);
    }

    public static void createFileRecursive(File file) throws IOException {
        IoUtils.createFileIfMissing(file);
    }

    public static String getShortClassName(Class clazz) {
        return IoUtils.classNameOf(clazz);
    }

    /**
     * A new image with the same pixels; later drawing into the source does not change it.
     */
    public static Image copyImage(Image image) {
        // Null in gives null out.
        if (image == null)
            return null;
        // ImageIcon waits for a toolkit image to load; before that, its width and height are -1.
        final Image loaded = new ImageIcon(image).getImage();
        // BufferedImage needs a positive size, so an image that fails to load becomes a
        // transparent 1x1 copy.
        final int w = Math.max(1, loaded.getWidth(null));
        final int h = Math.max(1, loaded.getHeight(null));
        final BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final java.awt.Graphics g = copy.getGraphics();
        g.drawImage(loaded, 0, 0, null);
        g.dispose();
        return copy;
    }
}
