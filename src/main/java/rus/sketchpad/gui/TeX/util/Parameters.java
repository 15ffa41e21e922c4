/*
 * Holds per-font typesetting parameters and the fonts used to draw text, all built once when the
 * class loads. The static block reads parameters.xml into a map from font name to FontParameters,
 * then loads four TrueType fonts from resources. Each of the two public composite fonts pairs an
 * upright face with an italic face, and reports a fixed name. getParameter looks values up by
 * Font.getName(), so that name must match a font-name entry in the XML. Any failure during loading
 * is rethrown unchecked, so the class fails to initialise and none of its fonts or parameters are
 * usable.
 */
package rus.sketchpad.gui.TeX.util;

import gnu.trove.THashMap;

import java.awt.Font;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Parameters {
    private final static Log log = LogFactory.getLog(Parameters.class);
    /**
     * Raw map from each for-font element's font-name text to its parsed FontParameters; a later
     * entry with the same name replaces the earlier one.
     */
    private static final Map parameters = new THashMap();

    public static final Font timesNewRomanFont;
    public static final Font arialFont;
    public static final Font mathRomanFont;
    public static final Font mathItalicFont;

    static {
        try {
            InputStream parametersStream
                    = Parameters.class.getResourceAsStream("/rus/sketchpad/gui/TeX/util/parameters.xml");
            SAXBuilder saxBuilder = new SAXBuilder();
            Document parametersDoc = saxBuilder.build(parametersStream);
            Element rootElement = parametersDoc.getRootElement();
            // Only direct children named for-font are read; other root children are ignored.
            for (Iterator iterator = rootElement.getChildren("for-font").iterator(); iterator.hasNext();) {
                Element element = (Element) iterator.next();
                final String fontName = element.getChildText("font-name");
                final FontParameters fontParameters = new FontParameters(element);
                parameters.put(fontName, fontParameters);
            }
            mathRomanFont = loadFont("math0p.ttf");
            mathItalicFont = loadFont("math0i.ttf");
            // Times New Roman reuses the two math fonts already loaded above, while Arial below
            // loads its own pair.
            timesNewRomanFont = new FontMultiplexor(mathRomanFont, mathItalicFont, "Times New Roman");

            arialFont = new FontMultiplexor(loadFont("math1p.ttf"), loadFont("math1i.ttf"), "Arial");
        } catch (Exception e) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError on
            // first use of the class.
            throw new RuntimeException(e);
        }
    }

    private Parameters() {
    }

    /**
     * Fails unchecked in two ways: the font's name has no entry, or FontParameters reports the
     * name and size as missing. Both are wrapped in RuntimeException.
     */
    public static Object getParameter(Font font, long size, String parameterName) {
        final FontParameters fontParameters = (FontParameters) parameters.get(font.getName());
        if (null == fontParameters)
            throw new RuntimeException(new ParameterNotFoundException(parameterName, size, font.getName()));
        try {
            return fontParameters.getParameter(parameterName, size);
        } catch (ParameterNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The parameter must be stored as a Double, since it is cast before use. For example, size
     * 12000 with a parameter of 0.25 gives 3000; the cast truncates toward zero.
     */
    public static long getScaledParameter(Font font, long size, String parameterName) {
        final Double param = (Double) Parameters.getParameter(font, size, parameterName);
        return (long) (size * param.doubleValue());
    }

    /**
     * A name without a leading slash resolves relative to this class's package, next to
     * parameters.xml.
     */
    private static Font loadFont(String name) throws Exception {
        InputStream is = Parameters.class.getResourceAsStream(name);
        if (is == null) {
            log.error("Can't find font:" + name);
            throw new RuntimeException("Can't find font:" + name);
        }
        try {
            return Font.createFont(Font.TRUETYPE_FONT, is);
        } finally {
            // Closed only after createFont has read the whole stream, whether or not it succeeded.
            is.close();
        }
    }

    /**
     * Only the two-argument deriveFont is redirected; other deriveFont overloads keep the
     * inherited Font behaviour built from the empty attribute map.
     */
    static class FontMultiplexor extends Font {
        private final Font plainFont;
        private final Font italicFont;
        private final String fontName;

        FontMultiplexor(Font plainFont, Font italicFont, String fontName) {
            // An empty attribute map gives Font its default attributes; the real faces are used
            // only through deriveFont.
            super(Collections.EMPTY_MAP);
            this.plainFont = plainFont;
            this.italicFont = italicFont;
            this.fontName = fontName;
        }

        // Plain and bold styles come from the upright font, all other styles from the italic one
        @Override
        public Font deriveFont(int style, float size) {
            // BOLD|ITALIC equals neither constant, so it also goes to the italic font. The style
            // is still passed on, so the chosen face applies bold itself.
            if (PLAIN == style || BOLD == style)
                return plainFont.deriveFont(style, size);
            else
                return italicFont.deriveFont(style, size);
        }

        @Override
        public String getFontName() {
            return fontName;
        }

        @Override
        public String getName() {
            return fontName;
        }
    }

    static class ParameterNotFoundException extends Exception {
        private final String key;
        private final long size;
        private final String fontName;

        /**
         * Missing size and font name default to -1 and "?", which then appear in toString, e.g.
         * "Parameter not found: key/-1/?".
         */
        ParameterNotFoundException(String key) {
            this(key, -1, "?");
        }

        ParameterNotFoundException(String key, long size) {
            this(key, size, "?");
        }

        ParameterNotFoundException(String key, long size, String fontName) {
            this.key = key;
            this.size = size;
            this.fontName = fontName;
        }

        @Override
        public String toString() {
            return "Parameter not found: " + key + "/" + size + "/" + fontName;
        }
    }
}
