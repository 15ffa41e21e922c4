package rus.sketchpad.global;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.colors.HtmlText;
import app.colors.TexText;
import richtext.RichText;
import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.gui.SketchpadFrame;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.impl.decorative.components.ParameterObject;
import rus.sketchpad.view.TextMode;

/**
 * Вспомогательные методы для загрузки ресурсов
 */
public class ResourceHelper {
    /**
     * Resource loading is static and shared. loadBundles must run before getResourceBundle,
     * getString, formatMessage or getCursor, or those throw IllegalStateException.
     */
    private static final Log log = LogFactory.getLog(ResourceHelper.class);

    /**
     * Hotspot used for every cursor built here, five pixels right and down from the image's
     * top-left corner.
     */
    private static final Point cursorHotspot = new Point(5, 5);

    private static ResourceBundle messageBundle;
    /**
     * Message keys are copied into a set so that lookups never reach ResourceBundle.getString,
     * which throws on an unknown key.
     */
    private static final Set messageKeys = new THashSet(100);

    private static ResourceBundle cursorBundle;
    private static final Set cursorKeys = new THashSet(100);
    /**
     * Holds both built-in and loaded cursors. Entries are added lazily by getCursor and directly
     * by putCursor, and are never removed.
     */
    private static final Map cursorCache = new THashMap();

    private static boolean initialized = false;

    /**
     * Пока статическая сигнатура, так как все данные все равно статические
     */
    public static void init() {
        loadBundles("resources/message_resources", "resources/cursors");
    }

    /**
     * Загрузка ресурсов из бандлов
     */
    public static void loadBundles(String messageBundleName, String cursorBundleName) {
        // Calling this again overwrites the bundles, but keys from earlier calls stay in the key
        // sets.
        messageBundle = LocaleManager.getBundle(messageBundleName);
        for (Enumeration keys = messageBundle.getKeys();
             keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            messageKeys.add(key);
        }
        //load cursors
        cursorBundle = LocaleManager.getBundle(cursorBundleName);
        // RESIZE_CURSOR is a built-in system cursor, so it is cached up front and does not have to
        // appear in the cursor bundle.
        cursorCache.put("RESIZE_CURSOR", new Cursor(Cursor.SE_RESIZE_CURSOR));
        cursorKeys.add("RESIZE_CURSOR");
        for (Enumeration keys = cursorBundle.getKeys();
             keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            cursorKeys.add(key);
        }
        // Set last, so a failure while loading either bundle leaves the helper uninitialized.
        initialized = true;
    }

    /**
     *  Возвращает бандл
     */
    public static ResourceBundle getResourceBundle() {
        checkInitialized();
        return messageBundle;
    }

    /**
     * Проверяет, есть ли в бандле сообщение с заданным ключом
     */
    public static boolean containsKey(String bundle) {
        // Unlike getString, this does not check initialization. Before loading it just returns
        // false.
        return messageKeys.contains(bundle);
    }

    /**
     * Возвращает сообщение по ключу, либо сам ключ, если такого сообщения нет
     */
    public static String getString(String key) {
        checkInitialized();
        // A missing key falls back to the key itself, so a missing message shows up as raw text
        // rather than an exception.
        if (messageKeys.contains(key))
            return messageBundle.getString(key);
        else
            return key;
    }

    private static void checkInitialized() {
        if (!initialized)
            throw new IllegalStateException("Resources not initialized yet");
    }

    /**
     * Форматирует сообщение, используя в качестве получения по ключу метод {@link #getString(java.lang.String)}.
     * Объекты, которые нужно подставить в сообщение можно указывать или в виде обычных объектов (в
     * этом случае в сообщение подставится строка, получаемая по ним с помощью toString), или в виде
     * {@link ILabelable}, в этом случае будет использована их непустая метка, либо в виде
     * {@link ParameterObject}, в этом случае будет использовано их непустое имя параметра
     * @param key ключ сообщения
     * @param args аргументы
     * @return строка
     */
    public static String formatMessage(String key, Object... args) {
        String message = getString(key);
        // Arguments go into a new array, so the caller's varargs array is never changed.
        Object[] fargs = new Object[args.length];

        for (int i = 0; i < args.length; i++) {
            fargs[i] = args[i];
            // A label is used only when it is neither null nor empty. Otherwise the object goes on
            // to the later checks as it is.
            if (fargs[i] instanceof ILabelable) {
                ILabelable l = (ILabelable) fargs[i];
                if (l.getLabel() != null) {
                    if (!l.getLabel().isEmpty()) {
                        fargs[i] = l.getLabel();
                    }
                }
            }
            if (fargs[i] instanceof ParameterObject) {
                ParameterObject l = (ParameterObject) fargs[i];
                if (l.getParameterName() != null) {
                    if (!l.getParameterName().isEmpty()) {
                        fargs[i] = l.getParameterName();
                    }
                }
            }
            // A canvas object that still remains, for example one with an empty label, is replaced
            // by its default toString.
            if (fargs[i] instanceof ICanvasObject)
                fargs[i] = ((ICanvasObject) fargs[i]).toString();
            // Each argument is always passed through formatArgument, so strings that came from
            // labels are unwrapped as well.
            fargs[i] = formatArgument(fargs[i]);
        }
        return MessageFormat.format(message, fargs);
    }

    /**
     * То же, что formatMessage, но объекты холста подставляются в виде простого текста
     */
    public static String formatPlainMessage(String key, Object... args) {
        String message = getString(key);
        Object[] fargs = new Object[args.length];

        for (int i = 0; i < args.length; i++) {
            fargs[i] = args[i];
            if (fargs[i] instanceof ICanvasObject)
                fargs[i] = ((ICanvasObject) fargs[i]).toString(FormatType.STRICT_PLAIN).getSource();
            fargs[i] = formatArgument(fargs[i]);
        }
        return MessageFormat.format(message, fargs);
    }

    /**
     * TeX text becomes a formula tag and HTML is reduced to its body. HTML is checked before the
     * TeX envelope, so text matching both is treated as HTML.
     */
    private static Object formatArgument(Object arg) {
        if (arg instanceof RichText) {
            RichText rtext = (RichText) arg;
            if (rtext.getMode() == TextMode.TEX)
                return String.format("<formula tex=\"%s\">", rtext.getSource());
            return rtext.getSource();
        }
        if (arg instanceof String) {
            String text = (String) arg;
            if (HtmlText.containsTag(text))
                return HtmlText.unwrapParagraph(HtmlText.extractBody(text));
            if (TexText.hasDocumentEnvelope(text)) {
                String data = TexText.extractFlushBody(TexText.extractBody(text));
                return String.format("<formula tex=\"%s\">", data);
            }
        }
        return arg;
    }

    /**
     * Форматирует сообщение по коллекции объектов.
     * @param key ключ сообщения, для единственного объекта в коллекции будет использован ключ key+".single",
     * для всех остальных -- ключ key+".group" с размером коллекции
     * @param collection коллекция объектов
     * @return строка
     * @see #formatPlainMessage(String, Object[])
     */
    public static String formatCollectionMessage(String key, Collection collection) {
        // An empty collection also takes the ".group" branch, with a count of 0.
        if (collection.size() == 1) {
            return formatPlainMessage(key + ".single", collection.iterator().next());
        }
        // The group message receives only the size, never the elements themselves.
        return formatPlainMessage(key + ".group", collection.size());
    }

    public static String formatVarargMessage(String key, Object... args) {
        // This uses formatMessage, with labels and rich text, unlike the plain-text collection
        // variant.
        if (args.length == 1) {
            return formatMessage(key + ".single", args[0]);
        }
        return formatMessage(key + ".group", args.length);
    }

    /**
     * Loads icon from the path specified, which is relative to SketchpadFrame.class.
     */
    public static ImageIcon loadIcon(String path) {
        // A relative path resolves against SketchpadFrame's package. A leading slash makes it
        // relative to the classpath root.
        URL url = SketchpadFrame.class.getResource(path);
        if (url == null) {
            log.error("Can't load icon '" + path + "'");
            throw new IllegalArgumentException("Can't load icon '" + path + "'");
        }
        return new ImageIcon(url);
    }

    /**
     * Loads an image.
     */
    public static Image getImage(String path) {
        URL url = SketchpadFrame.class.getResource(path);
        if (url == null) {
            log.error("Can't load image '" + path + "'");
            throw new IllegalArgumentException("Can't load image '" + path + "'");
        }
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    /**
     * Loads cursor from a path specified.
     * @param path путь к изображению
     * @param hotspot точка
     * @param name name of the cursor
     * @return курсор
     */
    public static Cursor loadCursor(String path, Point hotspot, String name) {
        Image image = getImage(path);
        return Toolkit.getDefaultToolkit().createCustomCursor(image, hotspot, name);
    }

    /**
     * @param image image to be used
     * @param name name of the cursor
     * @return a new cursor with default hotspot
     */
    public static Cursor createCursor(Image image, String name) {
        return Toolkit.getDefaultToolkit().createCustomCursor(image, cursorHotspot, name);
    }

    /**
     * Loads cursor according to the name from the bundle with default hotspot
     * @param name alias
     * @return курсор
     */
    public static Cursor getCursor(String name) {
        checkInitialized();
        // The cache is checked first, so putCursor can override a name that is also defined in the
        // bundle.
        if (cursorCache.containsKey(name))
            return (Cursor) cursorCache.get(name);
        else if (cursorKeys.contains(name)) //try to fint it among cusror bundle
        {//load cursor, put it to the cache
            // The bundle value is trimmed because trailing whitespace in a properties value would
            // otherwise end up in the resource path.
            Cursor cursor = loadCursor(cursorBundle.getString(name).trim(), cursorHotspot, name);
            cursorCache.put(name, cursor);
            return cursor;
        }
        else
        {//use default cursor
            log.error("There is no such cursor: '" + name + "' -- use default one");
            // Prints the caller's stack trace to stderr so the request for the unknown name can be
            // traced.
            Thread.dumpStack();
            // Returns null unless something has put "DEFAULT_CURSOR" into the cache through
            // putCursor.
            return (Cursor) cursorCache.get("DEFAULT_CURSOR");
        }
    }

    public static void putCursor(String name, Cursor cursor) {
        cursorCache.put(name, cursor);
    }
}
