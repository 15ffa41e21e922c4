package rus.sketchpad.storage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Namespace;

import rus.sketchpad.helpers.Base64Codec;
import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.impl.NodeObjectReader;
import rus.sketchpad.storage.impl.NodeObjectWriter;
import rus.sketchpad.storage.impl.ObjectIdRegistry;
import rus.sketchpad.storage.impl.ReferenceTable;

/**
 * Helpers to convert values stored in settings to and from strings.
 */
public final class StorageValues {
	/**
	 * {@link Namespace} for XML-based settings data.
	 */
	public static final Namespace GMT_NAMESPACE = Namespace.getNamespace("sys", "http://sketchpad.example/gmt");

  /**
   * {@link Namespace} for XML-based settings data.
   */
	public static final Namespace MATHKIT_NAMESPACE = Namespace.getNamespace("sys", "http://sketchpad.example/mathkit/"); 

	/**
	 * {@link Namespace} of the storage attributes (type, id, version ...) written now; JDOM allows one
	 * namespace per prefix on an element, and {@link Versions} writes the version in this one.
	 */
	public static final Namespace STORAGE_NAMESPACE = MATHKIT_NAMESPACE;

	/** {@link Namespace} of the storage attributes also accepted when reading (older files). */
	public static final Namespace ALTERNATE_NAMESPACE = GMT_NAMESPACE;

	/**
   * Private constructor for prevent instantiating of this class.
   */
	private StorageValues() {
	}

	/**
   * Parses color string stored in GMT options. Such string may be either color name, as defined in java.awt.Color or "#RRGGBB" pattern.
   * @param strValue string contents of the color value stored in GMT options.
   * @return {@link Color} object.
   */
	public static Color parseColor(String strValue) {
		// Leading and trailing blanks are ignored; a null argument throws NullPointerException
		// before any parsing.
		String ret = strValue.trim();
		if (ret.startsWith("#")) {
			String rgb = ret.substring(1);
			if (rgb.length() == 3) {
				// Three-digit shorthand shifts each digit into the high nibble only, so "#F80"
				// gives (240, 128, 0) rather than (255, 136, 0).
				int r = Character.digit(rgb.charAt(0), 16) << 4;
				int g = Character.digit(rgb.charAt(1), 16) << 4;
				int b = Character.digit(rgb.charAt(2), 16) << 4;
				return new Color(r, g, b);
			} else if (rgb.length() <= 6) {
				// Up to six digits are read as plain RGB with full alpha; fewer digits fill from
				// the low end, so "#FF" is pure blue.
				int rgbint = Integer.parseInt(rgb, 16);
				return new Color(rgbint);
			} else {
	      // Parsed as long first because eight hex digits such as "FF000000" overflow
	      // Integer.parseInt; the cast keeps the low 32 bits as ARGB.
	      int argbint = (int)Long.parseLong(rgb, 16);
				return new Color(argbint, true);
			}
		} else {
			try {
				// Any other text is looked up as a public field of Color, so both "red" and "RED"
				// work but "Red" does not; lookup failures fall through to the exception below.
				Field field = Color.class.getField(ret);
				if (Color.class.equals(field.getType()) && Modifier.isStatic(field.getModifiers())) {
					return (Color)field.get(Color.class);
				}
			} catch (Exception e) {
			}
		}
		throw new IllegalArgumentException("Can't parse color '" + strValue + "'");
	}

	/**
   * Convert the specified graphic model color value to string in form "#RRGGBB" or "#AARRGGBB".
   * @param value graphic model color
   * @param alpha whether the alpha component is written
   * @return String representation.
   */
	public static String formatColor(Color value, boolean alpha) {
		// getRGB always includes alpha in the top byte, so it is written only when eight digits
		// are requested.
		int intVal = value.getRGB();
		StringBuilder textBuilder = new StringBuilder(9);
		textBuilder.append("#");
		int digitCount = alpha ? 8 : 6;
		char[] digits = new char[digitCount];
		// Digits are filled from the right, taking the lowest nibble each time; with six digits
		// the alpha byte is simply dropped.
		for (int i = digitCount - 1; i >= 0; --i) {
			// forDigit yields lower-case letters, e.g. opaque orange gives "#ffc800".
			digits[i] = Character.forDigit(intVal & 0xF, 16);
			intVal >>= 4;
		}
		textBuilder.append(digits);

		return textBuilder.toString();
	}

	/**
   * Convert the specified graphic model insets to string in form "top, left, bottom, right".
   * @param insets graphic model insets
   * @return String representation.
   */
	public static String formatInsets(Insets insets) {
		StringBuilder textBuilder = new StringBuilder(30);
		// Order is top, left, bottom, right, matching the argument order of the Insets constructor
		// used by parseInsets.
		textBuilder.append(insets.top).append(", ").append(insets.left).append(", ").append(insets.bottom).
				append(", ").append(insets.right);
		return textBuilder.toString();
	}

	/**
   * Parses insets string of form "top, left, bottom, right" stored in GMT options.
   * @param strValue string contents of the insets value stored in GMT options.
   * @return {@link Insets} object.
   */
	public static Insets parseInsets(String strValue) throws StorageException {
		// Exactly four comma-separated integers are required; a non-numeric part throws
		// NumberFormatException, not StorageException.
		String[] strCoords = strValue.split(",");
		if (strCoords.length != 4) {
      throw new StorageException("Incorrect 'rectangle' format. Should be 'x, y, width, height' but got '" + strValue + "'");
		}

		int x1 = Integer.parseInt(strCoords[0].trim());
		int y1 = Integer.parseInt(strCoords[1].trim());
		int x2 = Integer.parseInt(strCoords[2].trim());
		int y2 = Integer.parseInt(strCoords[3].trim());

		return new Insets(x1, y1, x2, y2);
	}
	
  /**
   * Convert the specified graphic model dimension to string in form "width,height".
   * @param dimension graphics model dimension
   * @return String representation.
   */
  public static String formatDimension(Dimension dimension) {
    return String.valueOf(dimension.width) + "," + String.valueOf(dimension.height);
  }

  /**
   * Parse dimension from string of form "width,height".
   * @param strDim string representation of dimension. Example: "120, 60".
   * @return {@link Dimension} object represented by specified string.
   */
  public static Dimension parseDimension(String strDim) {
    // No count check: fewer than two parts throws ArrayIndexOutOfBoundsException and extra parts
    // are ignored.
    String[] strCoords = strDim.split(",");
    
    int w = Integer.parseInt(strCoords[0].trim());
    int h = Integer.parseInt(strCoords[1].trim());
    
    return new Dimension(w, h);
  }
	
	/**
   * Convert the specified graphic model font to string in form "facename style size".
   * @param font graphics model font
   * @return String representation.
   */
  public static String formatFont(Font font) {
    StringBuilder textBuilder = new StringBuilder(20);

    textBuilder.append(font.getName());
    // Plain is tested first; the combined bold-italic case must precede the single checks or it
    // would be written as "bold".
    if (font.isPlain()) {
      textBuilder.append(" plain");
    } else if (font.isBold() && font.isItalic()) {
      textBuilder.append(" bolditalic");
    } else if (font.isBold()) {
      textBuilder.append(" bold");
    } else if (font.isItalic()) {
      textBuilder.append(" italic");
    }
    textBuilder.append(" ").append(font.getSize());

    return textBuilder.toString();
  }

  /** Pattern for font strings of form "facename style size". */
  private static Pattern FONT_PATTERN = Pattern.compile("(\\w+(?:\\s+\\w+)*)\\s+(plain|bold|italic|bolditalic)\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

	/** Font returned when a font string can't be parsed. */
  private static Font DEFAULT_FONT = new Font("dialog", Font.PLAIN, 12);

  /**
   * Parse font from string of form "facename style size".
   * @param strFont string representation of font. Example: "Times New Roman Bold 14".
   * @return {@link Font} object represented by specified string.
   */
  public static Font parseFont(String strFont) {
    // The whole string must match; anything else, including a negative size, yields the shared
    // default font instead of an error.
    Matcher matcher = FONT_PATTERN.matcher(strFont);
    if (!matcher.matches()) {
      return DEFAULT_FONT;
    }
    String name = matcher.group(1);
    String strStyle = matcher.group(2).toLowerCase(Locale.ENGLISH);
    String strSize = matcher.group(3);
    
    int style = 0;
    // Substring tests let "bolditalic" set both flags; "plain" sets neither.
    if (strStyle.indexOf("bold") >= 0) {
      style |= Font.BOLD;
    }
    if (strStyle.indexOf("italic") >= 0) {
      style |= Font.ITALIC;
    }
    
    int size = Integer.parseInt(strSize);
    
    // Face names may contain spaces, e.g. "Times New Roman bold 14" gives face "Times New Roman".
    return new Font(name.trim(), style, size);
  }

  /**
   * Convert the specified graphic model 2D-size value to string in form "width : height".
   * @param value graphic model 2D-size
   * @return String representation.
   */
  public static String formatSize2D(ScreenSize value) {
    // The spaces around the colon are tolerated by parseSize2D because each part is trimmed.
    return String.valueOf(value.getWidth()) + " : " + String.valueOf(value.getHeight());
  }
  
  /**
   * Parse 2D size from string of form "width:height".
   * @param strSize size in string representation.
   * @return {@link ScreenSize} object represented by specified string.
   */
  public static ScreenSize parseSize2D(String strSize) {
    // Exactly one colon is required; the values are doubles, so "1.5:2" is accepted.
    String[] strCoords = strSize.trim().split(":");
    if (strCoords.length != 2) {
      throw new IllegalArgumentException("Size2D string format is <x-coords>:<y-coords>");
    }
    double width = Double.parseDouble(strCoords[0].trim());
    double height = Double.parseDouble(strCoords[1].trim());
    
    return new ScreenSize(width, height);
  }

	/**
   * Convert the specified graphic model 2D-vector value to string in form "x-coord : y-coord".
   * @param value graphic model 2D-vector
   * @return String representation.
   */
	public static String formatVector2D(Vector2D value) {
		return String.valueOf(value.x) + " : " + String.valueOf(value.y);
	}

	/**
   * Parse 2D vector from string of form "x-coord:y-coord".
   * @param strVector vector in string representation.
   * @return {@link Vector2D} object represented by specified string.
   */
	public static Vector2D parseVector2D(String strVector) {
		String[] strCoords = strVector.trim().split(":");
		if (strCoords.length != 2) {
			throw new IllegalArgumentException("Vector2D string format is <x-coords>:<y-coords>");
		}
		double x = Double.parseDouble(strCoords[0].trim());
		double y = Double.parseDouble(strCoords[1].trim());
		
		return new Vector2D(x, y);
	}

	/**
   * Convert the specified graphic model rectangle to string in form "x, y, width, height".
   * @param rect graphic model rectangle
   * @return String representation.
   */
	public static String formatRectangle(Rectangle2D rect) {
		StringBuilder textBuilder = new StringBuilder(30);
		textBuilder.append(rect.getX()).append(", ").append(rect.getY()).append(", ").append(rect.getWidth()).append(", ")
				.append(rect.getHeight());

		return textBuilder.toString();
	}

	/**
   * Parses rectangle string of form "x, y, width, height" stored in GMT options.
   * @param strValue string contents of the rectangle value stored in GMT options.
   * @return {@link Rectangle2D}Double object.
   */
	//eg 10,12,40,500
	public static Rectangle2D parseRectangle(String strValue) throws StorageException {
		String[] strCoords = strValue.split(",");
		if (strCoords.length != 4) {
      throw new StorageException("Incorrect 'rectangle' format. Should be 'x, y, width, height' but got '" + strValue + "'");
		}

		double x1 = Double.parseDouble(strCoords[0].trim());
		double y1 = Double.parseDouble(strCoords[1].trim());
		double x2 = Double.parseDouble(strCoords[2].trim());
		double y2 = Double.parseDouble(strCoords[3].trim());

		// The last two values are width and height, not a second corner.
		return new Rectangle2D.Double(x1, y1, x2, y2);
	}
	/**
   * Convert the specified object binary to string in form Base64.
   * @param data array of bytes
   * @return String representation.
   */
  public static String formatBinary(byte[] data) {
    return Base64Codec.byteArrayToBase64(data);
  }

  /**
   * Convert the specified locale to string in form "Language_COUNTRY_VARIANT".
   * @param locale locale object
   * @return String representation.
   */
  public static String formatLocale(Locale locale) {
    return locale.toString();
  }

  /**
   * Parses locale string stored in GMT options. Such string may be either in "LANG_COUNTRY_VARIANT" format or "LANG_COUNTRY" format or just "LANG" code.
   * @param strValue string contents of the locale id stored in GMT options.
   * @return Locale object.
   */
  public static Locale parseLocale(String strValue) {
    // split drops trailing empty strings, so "en__" is read as just "en", while "en__POSIX" keeps
    // an empty country.
    String[] strCoords = strValue.split("_");
    if (strCoords.length == 1) {
      return new Locale(strCoords[0]);
    } if (strCoords.length == 2) {
      return new Locale(strCoords[0], strCoords[1]);
    } else if (strCoords.length == 3) {
      return new Locale(strCoords[0], strCoords[1], strCoords[2]);
    } else {
      throw new IllegalArgumentException("Locale string format is <lang>_<country>_<variant>");
    }
  }

  /**
   * Parses binary string stored in GMT options. Such string is encoded in BASE64 and can have new lines.
   * @param strValue string contents of the binary id stored in GMT options.
   * @return array of bytes.
   */
  public static byte[] parseBinary(String strValue) throws StorageException {
    // Line breaks are removed before decoding so wrapped Base64 text is accepted.
    return Base64Codec.base64ToByteArray(strValue.replaceAll("[\r\n]", ""));
  }
  
  /**
   * Returns the storage type name for <tt>value</tt>.
   */
  public static String describeType(Object value) {
    if (value == null) {
      return "null";
    }
    if (value instanceof Color) {
      return "color";
    }
    if (value instanceof Font) {
      return "font";
    }
    if (value instanceof Vector2D) {
      return "vector";
    }
    if (value instanceof ScreenSize) {
      return "size";
    }
    if (value instanceof Dimension) {
      return "dimension";
    }
    if (value instanceof Insets) {
      return "insets";
    }
    if (value instanceof Rectangle2D) {
      return "rectangle";
    }
    if (value instanceof String) {
      return "string";
    }
    if (value instanceof Integer) {
      return "int";
    }
    if (value instanceof Double) {
      return "double";
    }
    if (value instanceof Boolean) {
      return "bool";
    }
    if (value instanceof Class) {
      return "class";
    }
    // EnumType is checked alongside Java enums and both map to the same type name.
    if (value instanceof EnumType) {
      return "enum";
    }
    if (value instanceof Enum<?>) {
      return "enum";
    }
    if (value instanceof StorageTreeNode) {
      return "sub-node";
    }
    if (value instanceof byte[]) {
      return "binary";
    }
    if (value instanceof Image) {
      return "image";      
    }
    if (value instanceof Locale) {
      return "locale";
    }
    // Storable values are rejected here; they must go through a TypeSerializer instead.
    if (value instanceof Storable) {
      throw new IllegalArgumentException("IStorable instances should be stored by appropriate factory! " + value);
    }
    throw new IllegalArgumentException("Unrecognized type '" + value + "'");
  }

  /**
   * Creates new write node for saving in tree node with specified <tt>serializer</tt> for handling custom types.
   */
  public static StorageWriteNode createWriter(StorageTreeNode node, TypeSerializer serializer) throws StorageException {
    // Each writer gets a fresh registry, so object identities are not shared between separate
    // writes.
    ObjectIdRegistry registry = new ObjectIdRegistry();
    return new NodeObjectWriter(node, registry, serializer);
  }
  
  /**
   * Creates new read node for loading from tree node with specified <tt>serializer</tt> for handling custom types.
   */
  public static StorageReadNode createReader(StorageTreeNode node, TypeSerializer serializer) throws StorageException {
    // The reference table is built from the given node before the reader is created.
    ReferenceTable table = new ReferenceTable(node);
    return new NodeObjectReader(node, table, serializer);
  }
}
