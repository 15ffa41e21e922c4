package rus.sketchpad.global;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.SketchpadFrame;

/**
 * Инкапсилирует текущие ресурсы для текущего приложения.
 * All interface resources are located in a message resource bundle.
 * <p>If a key of message was searched that is not exist, it is returned for printing to output
 *
 */
public class SketchpadResources {
  private static final Log LOG = LogFactory.getLog(SketchpadResources.class);
  /**
   * Default hotspot for creation cursor
   */
  private static final Point DEFAULT_HOTSPOT = new Point(5, 5);

  /**
   * Message bundle for text message resources
   */
  private static ResourceBundle resourceBundle;
  /**
   * Set of keys for text message resources - for quick checking
   */
  private static final Set resourceKeys = new HashSet(100);

  /**
   * Message bundle for cursor resources
   */
  private static ResourceBundle cursorBundle;
  /**
   * Set of keys for cursor resources - for quick checking
   */
  private static final Set cursorKeys = new HashSet(100);

  /**
   * Map of saved requested cursors
   */
  private static final Map cursorCache = new HashMap();

  /**
   * Определяет, проинициализированы ли ресурсы.
   */
  private static boolean initialized = false;

  /**
   * Подгружает ресуросы с указанных файлов свойств.
   * @param resourceFile имя файла сообщений.
   * @param cursorResourceFile имя файла курсоров.
   */
  public static void loadResources(final String resourceFile, final String cursorResourceFile) {
    // Throws MissingResourceException if a bundle cannot be found. In that case initialized stays
    // false.
    resourceBundle = ResourceBundle.getBundle(resourceFile);
    // Keys are copied into a set so that lookups for a missing key return the key itself rather
    // than throwing.
    Enumeration keys = resourceBundle.getKeys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      resourceKeys.add(key);
    }

    cursorBundle = ResourceBundle.getBundle(cursorResourceFile);
    // RESIZE_CURSOR is registered before the bundle keys are read. It is always served from the
    // cache, so a bundle entry with the same name is never used.
    cursorCache.put("RESIZE_CURSOR", new Cursor(Cursor.SE_RESIZE_CURSOR));
    cursorKeys.add("RESIZE_CURSOR");
    Enumeration keys2 = cursorBundle.getKeys();
    while (keys2.hasMoreElements()) {
      String key = (String)keys2.nextElement();
      cursorKeys.add(key);
    }

    initialized = true;
  }

  /**
   * Returns message resource-bundle
   */
  public static ResourceBundle getResourceBundle() {
    checkInitialized();
    return resourceBundle;
  }

  /**
   * Проверяет, есть ли такой ключ в ресурсах сообщений.
   * @param key ключ.
   * @return  true, если ключ есть.
   */
  public static boolean containsKey(final String key) {
    // This check skips checkInitialized, so before loading it returns false instead of throwing.
    return resourceKeys.contains(key);
  }

  /**
   * Returns the message for a key from the message-bundle
   * @param key message key
   * @return message
   */
  public static String getString(final String key) {
    checkInitialized();
    if (resourceKeys.contains(key))
      return resourceBundle.getString(key);
    // A missing key is returned as the text itself, so a typo shows up on screen instead of
    // failing.
    return key;
  }

  private static void checkInitialized() {
    if (!initialized)
      throw new IllegalStateException("Resources not initialized yet");
  }

  /**
   * Generates a message created from a concrete pattern with
   * parameters.
   * @param key pattern of the message.
   * @param arg  parameter.
   * @return сгенерированное сообщение.
   */
  public static String formatMessage(final String key, final Object arg) {
    return MessageFormat.format(getString(key), arg);
  }

  /**
   * Generates a message created from a concrete pattern with
   * parameters.
   * @param key  pattern of the message.
   * @param arg1 first parameter.
   * @param arg2 second parameter.
   * @return сгенерированное сообщение.
   */
  public static String formatMessage(final String key,
                                     final Object arg1, final Object arg2) {
    return MessageFormat.format(getString(key), arg1, arg2);
  }

  /**
   * Generates a message created from a concrete pattern with
   * parameters.
   * @param key  pattern of the message.
   * @param arg1 first parameter.
   * @param arg2 second parameter.
   * @param arg3 third parameter.
   * @return сгенерированное сообщение.
   */
  public static String formatMessage(final String key,
                                     final Object arg1, final Object arg2,
                                     final Object arg3) {
    return MessageFormat.format(getString(key), arg1, arg2, arg3);
  }

  /**
   * Generates a message created from a concrete pattern with
   * parameters.
   * @param key  pattern of the message.
   * @param args parameters.
   * @return сгенерированное сообщение.
   */
  public static String formatMessage(String key, Object... args) {
    return MessageFormat.format(getString(key), args);
  }

  /**
   * Generates common message from collection
   */
  public static String formatUndo(final String key, final Collection undos) {
    // An empty collection takes the group branch and gets a count of 0.
    if (undos.size() == 1) {
      // For example, with key "undo" and one element, the pattern is "undo.single" and receives
      // the element. With three elements it is "undo.group" and receives 3.
      return formatMessage(key + ".single", undos.toArray()[0]);
    } else {
      return formatMessage(key + ".group", new Integer(undos.size()));
    }
  }

  /**
   * Возвращает значок соответствующий указанному адресу (пути).
   * @param address адрес (путь).
   * @return соответствующий значок.
   */
  public static ImageIcon getIcon(final String address) {
    // The address is resolved relative to SketchpadFrame's class, so paths without a leading slash
    // are looked up in that class's package.
    URL iconUrl = SketchpadFrame.class.getResource(address);
    if (iconUrl == null) {
      LOG.error("Can't load icon '" + address + "'");
      throw new IllegalArgumentException("Can't load icon '" + address + "'");
    }
    return new ImageIcon(iconUrl);
  }

  /**
   * Возвращает изображение, соответствующее указанному адресу(пути).
   * @param address адрес (путь).
   * @return изображение.
   */
  public static Image getImage(final String address) {
    URL iconUrl = SketchpadFrame.class.getResource(address);
    if (iconUrl == null) {
      LOG.error("Can't load icon '" + address + "'");
      throw new IllegalArgumentException("Can't load icon '" + address + "'");
    }
    // Toolkit loads the image asynchronously, so it may not be fully loaded when the cursor is
    // created.
    return Toolkit.getDefaultToolkit().createImage(iconUrl);
  }

  /**
   * Создает курсор соответствующий изображению, имя файла
   * которого соответствует указанному адресу.
   * @param address адрес корсора.
   * @param hotspot горячая точка курсора
   * @param name имя курсора
   * @return созданный курсор.
   */
  public static Cursor createCursor(final String address, final Point hotspot, final String name) {
    Image im = getImage(address);
    return Toolkit.getDefaultToolkit().createCustomCursor(im, hotspot, name);
  }

  /**
   * Создает курсор с заданным именем и изображением.
   * @param image    изображение.
   * @param name     имя курсора
   * @return  созданный курсор.
   */
  public static Cursor createCursor(final Image image, final String name) {
    return Toolkit.getDefaultToolkit().createCustomCursor(image, DEFAULT_HOTSPOT, name);
  }

  /**
   * Создает курсор соответствующий изображению, имя файла
   * которого соответствует указанному адресу. Имя Назначенное курсору
   * по умолчанию определяется его адрсом.
   * @param address адрес корсора.
   * @param hotspot горячая точка курсора
   * @return созданный курсор.
   */
  public static Cursor createCursor(final String address, final Point hotspot) {
    return createCursor(address, hotspot, address);
  }

  /**
   * Returns a defaults cursor by name
   * @param name cursor name
   * @return requested cursor
   */
  public static Cursor getCursorByName(final String name) {
    checkInitialized();
    // A cached entry takes precedence over the bundle, so a cursor added with putCursor shadows a
    // bundle cursor of the same name.
    if (cursorCache.containsKey(name))
      return (Cursor)cursorCache.get(name);
    if (cursorKeys.contains(name)) {
      // The file path from the bundle is trimmed because property values can carry trailing
      // spaces. The created cursor is cached so each image is loaded only once.
      Cursor cursor = createCursor(cursorBundle.getString(name).trim(), DEFAULT_HOTSPOT, name);
      putCursor(name, cursor);
      return cursor;
    } else {
      LOG.error("There is no such cursor " + name);
      // This returns null unless a cursor was stored under "DEFAULT_CURSOR" by putCursor or by an
      // earlier lookup.
      return (Cursor)cursorCache.get("DEFAULT_CURSOR");
    }
  }

  /**
   * Puts a cursor to store in cursor registry.
   * Never override default cursors!
   * @param name   cursor name
   * @param cursor cursor to save
   */
  public static void putCursor(String name, Cursor cursor) {
    // Nothing here prevents a default cursor from being replaced.
    cursorCache.put(name, cursor);
  }
}
