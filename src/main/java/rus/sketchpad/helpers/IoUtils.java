package rus.sketchpad.helpers;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stream, file, image and environment helpers.
 */
public class IoUtils {
    private static final Log log = LogFactory.getLog(IoUtils.class);

    /**
     * One 8 KiB size serves both the char and the byte copy loops.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Folder of the per-user files, under the user's home.
     */
    private static final String SETTINGS_FOLDER = ".sketchpad";

    private IoUtils() {
    }

    public static boolean nullSafeEquals(Object o1, Object o2) {
        if (o1 == o2)
            return true;
        if (o1 == null || o2 == null)
            return false;
        return o1.equals(o2);
    }

    /**
     * Reads the reader to its end; the reader is not closed.
     */
    public static String readString(Reader reader) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final char[] buffer = new char[BUFFER_SIZE];
        int n;
        // Only -1 ends the loop; a read of zero chars appends nothing.
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end as UTF-8 text; the stream is not closed.
     */
    public static String readUtf8(InputStream in) throws IOException {
        // UTF-8 is named explicitly, unlike Commons.readStreamFully(InputStream).
        return new String(readBytes(in), "UTF-8");
    }

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    /**
     * Copies everything from in to out; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The flush passes buffered data on, while leaving out open for the caller.
        out.flush();
    }

    public static void copyFile(File from, File to) throws IOException {
        // The target's folders are made first; the FileOutputStream then replaces any existing
        // content.
        createFileIfMissing(to);
        final InputStream in = new FileInputStream(from);
        try {
            final OutputStream out = new FileOutputStream(to);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Creates the file, and the folders above it, when it does not exist yet.
     */
    public static void createFileIfMissing(File file) throws IOException {
        if (file.exists())
            return;
        final File parent = file.getAbsoluteFile().getParentFile();
        // The second exists() check accepts a folder that appeared between the checks, for which
        // mkdirs returns false.
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists())
            throw new IOException("Can't create folder " + parent.getAbsolutePath());
        // The same applies to the file: createNewFile returns false when the file appeared
        // meanwhile.
        if (!file.createNewFile() && !file.exists())
            throw new IOException("Can't create file " + file.getAbsolutePath());
    }

    /**
     * Encodes the image in the given ImageIO format ("png", "jpg"...); no image gives null.
     */
    public static byte[] encodeImage(Image image, String format) throws IOException {
        if (image == null)
            return null;
        final RenderedImage rendered = toRenderedImage(image);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer takes this image in that
        // format.
        if (!ImageIO.write(rendered, format, out))
            throw new IOException("No writer for image format " + format);
        return out.toByteArray();
    }

    private static RenderedImage toRenderedImage(Image image) {
        if (image instanceof RenderedImage)
            return (RenderedImage) image;
        // Waits for a toolkit image to be loaded, so its size is known.
        final Image loaded = new ImageIcon(image).getImage();
        // BufferedImage needs a positive size, so an image that fails to load is drawn into a 1x1
        // image.
        final int w = Math.max(1, loaded.getWidth(null));
        final int h = Math.max(1, loaded.getHeight(null));
        final BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = result.createGraphics();
        try {
            g.drawImage(loaded, 0, 0, null);
        } finally {
            g.dispose();
        }
        return result;
    }

    /**
     * The class name without its package ("Outer$Inner" for a nested class).
     */
    public static String classNameOf(Class clazz) {
        final String name = clazz.getName();
        // "java.util.Map$Entry" gives "Map$Entry". A name without a package is returned whole,
        // since lastIndexOf gives -1.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * The constants of an enum type; a constant with its own body has an anonymous class, whose
     * enum type is its superclass. Null when clazz is not an enum.
     */
    public static java.lang.Enum[] getEnumConstantsOf(Class clazz) {
        // Climbs from an anonymous constant class such as Color$1 to Color. A null clazz, or a
        // class that is not an enum, gives null.
        for (Class c = clazz; c != null && c != java.lang.Enum.class; c = c.getSuperclass()) {
            if (c.isEnum())
                return (java.lang.Enum[]) c.getEnumConstants();
        }
        return null;
    }

    public static boolean isMacOSX() {
        // A missing os.name gives an empty string and so false.
        final String os = System.getProperty("os.name", "").toLowerCase();
        return os.startsWith("mac os x") || os.startsWith("darwin");
    }

    /**
     * A file in the user's settings folder (created when missing); the file itself may not exist.
     */
    public static File getSettingsFile(String name) {
        // Without user.home the folder goes under the current directory. A failed mkdirs is only
        // logged, so the returned file may lie in a missing folder.
        final File folder = new File(System.getProperty("user.home", "."), SETTINGS_FOLDER);
        if (!folder.exists() && !folder.mkdirs())
            log.warn("Can't create settings folder " + folder.getAbsolutePath());
        return new File(folder, name);
    }

    /**
     * Logs the Java, OS and memory details of the running program.
     */
    public static void printEnvironment() {
        // When info logging is off, no properties are read.
        if (!log.isInfoEnabled())
            return;
        final String[] keys = {"java.version", "java.vendor", "java.home", "os.name", "os.version", "os.arch",
                "user.dir", "file.encoding", "user.language", "user.country"};
        final StringBuilder sb = new StringBuilder("Environment:");
        for (int i = 0; i < keys.length; i++) {
            String value;
            try {
                value = System.getProperty(keys[i]);
            } catch (SecurityException e) {
                // An applet may not read every property.
                value = "<restricted>";
            }
            sb.append("\n  ").append(keys[i]).append(" = ").append(value);
        }
        final Runtime runtime = Runtime.getRuntime();
        // Bytes become whole megabytes, for example 268435456 gives 256.
        sb.append("\n  max memory = ").append(runtime.maxMemory() / (1024 * 1024)).append(" MB");
        sb.append("\n  processors = ").append(runtime.availableProcessors());
        log.info(sb.toString());
    }
}
