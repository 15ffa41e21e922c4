/*
 * Reads and writes typed font properties (name, size, italic, bold, underline, script style) in a
 * wrapped Format2 and turns them into an AWT Font. ensureFont builds a key from the name, the
 * style bits and a size scaled by the script style, then takes the font from the static cache,
 * creating and storing it on a miss. The instance keeps its last key and font so that repeated
 * calls reuse them. getFont, the offset getters and createStroke call ensureFont first, so they
 * see the current parameter values.
 */
package rus.sketchpad.gui.text.format;

import gnu.trove.THashMap;

import java.awt.BasicStroke;
import java.awt.Font;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rus.sketchpad.gui.components.FontMetricsUtil;

/** Describes text and font format.
 * 
 * Note that fonts are cached internally in a global static cache;
 * hence sharing of FontFormat instances is recommended.
 * 
 * Similarly, delegates of this formats are used transparently so that
 * a shared instance of another FontFormat could be passed here.
 */
public class FontFormat extends ColourFormat {

    public static final FormatParameter FONT_NAME = new FormatParameter("font-name", String.class);
    public static final FormatParameter FONT_SIZE = new FormatParameter("font-size", Integer.class);
    public static final FormatParameter ITALIC = new FormatParameter("italic", Boolean.class);
    public static final FormatParameter BOLD = new FormatParameter("bold", Boolean.class);
    public static final FormatParameter UNDERLINE = new FormatParameter("underline", Boolean.class);
    public static final FormatParameter SCRIPT_STYLE = new FormatParameter("scriptstyle", ScriptStyle.class);

    /**
     * The font for fontKey; looked up again whenever the name, style, size or script style no
     * longer match that key.
     */
    private Font font = null;
    private FontKey fontKey = null;
    private static final Map FONT_CACHE = new THashMap();

    /**
     * Only these parameters are compared by equalFontFormats; any other parameters a delegate
     * holds are ignored there.
     */
    static final Set SUPPORTED_PARAMETERS = new HashSet(10);
    static {
        SUPPORTED_PARAMETERS.add(colour);
        SUPPORTED_PARAMETERS.add(bgColour);
        SUPPORTED_PARAMETERS.add(fgOpacity);
        SUPPORTED_PARAMETERS.add(bgOpacity);
        SUPPORTED_PARAMETERS.add(FONT_NAME);
        SUPPORTED_PARAMETERS.add(FONT_SIZE);
        SUPPORTED_PARAMETERS.add(ITALIC);
        SUPPORTED_PARAMETERS.add(BOLD);
        SUPPORTED_PARAMETERS.add(UNDERLINE);
        SUPPORTED_PARAMETERS.add(SCRIPT_STYLE);
    }

    /**
     * Size multiplier for each script style, applied in ensureFont; for example, size 64 with
     * style T gives a 44.8 point font.
     */
    private static final Map SCRIPT_SCALES;
    static {
        SCRIPT_SCALES = new EnumMap(ScriptStyle.class);
        SCRIPT_SCALES.put(ScriptStyle.D, 1d);
        SCRIPT_SCALES.put(ScriptStyle.T, 0.7d);
        SCRIPT_SCALES.put(ScriptStyle.S, 0.5d);
        SCRIPT_SCALES.put(ScriptStyle.SS, 0.4d);
    }

    /** Creates FontFormat with new SimpleFormat. */
    public FontFormat() {
        this(new SimpleFormat());
    }

    /** Creates new FontFormat wrapper for given delegate Format2. */
    public FontFormat(Format2 iDelegate) {
        super(iDelegate);
    }

    /**
     * Returns the argument itself when it is already a FontFormat, so wrapping twice neither
     * stacks wrappers nor drops that instance's cached font.
     */
    public static FontFormat wrap(Format2 iDelegate) {
        return (iDelegate instanceof FontFormat) ? (FontFormat)iDelegate : new FontFormat(iDelegate);
    }

    /** Creates a new FontFormat holding a copy of the given format's values; the source is not changed. */
    public static FontFormat from(Format2 source) {
        FontFormat copy = new FontFormat();
        copy.copyValuesFrom(source);
        return copy;
    }

    /** Returns Font from the global font cache.
     * Font instances should not be changed. */
    public Font getFont() {
        ensureFont();
        return font;
    }
    public String getFontName() { return (String)getValue(FONT_NAME); }
    /**
     * These getters unbox the stored value, so the parameter must have a value or they fail with
     * NullPointerException.
     */
    public int getFontSize() { return ((Integer)getValue(FONT_SIZE)).intValue(); }
    public boolean isItalic() { return ((Boolean)getValue(ITALIC)).booleanValue(); }
    public boolean isBold() { return ((Boolean)getValue(BOLD)).booleanValue(); }
    public boolean isUnderline() { return ((Boolean)getValue(UNDERLINE)).booleanValue(); }
    public ScriptStyle getScriptStyle() { return (ScriptStyle)getValue(SCRIPT_STYLE); }

    /**
     * Resolves the PercentOffset stored under offset against the scaled font, so the result
     * follows the script style as well as the base size.
     */
    public float getSuperscriptOffset() {
        ensureFont();
        return ((PercentOffset)getValue(offset)).resolve(font);
    }

    public float getSubscriptOffset() {
        ensureFont();
        return ((PercentOffset)getValue(kern)).resolve(font);
    }

    /**
     * Unlike isItalic, a missing value counts as not italic instead of failing.
     */
    public static boolean isItalicIn(Format2 delegate) {
        return delegate.hasValue(ITALIC) && ((Boolean)delegate.getValue(ITALIC)).booleanValue();
    }

    public static ScriptStyle getScriptStyleOf(Format2 delegate) {
        return (ScriptStyle)delegate.getValue(SCRIPT_STYLE);
    }

    /**
     * The key is rebuilt from the current values on each call, which is how changes made directly
     * in the delegate are noticed; the instance font is replaced only when the new key differs
     * from fontKey.
     */
    private void ensureFont() {
        String name = getFontName();
        int style = ((isItalic() ? Font.ITALIC : 0) | (isBold() ? Font.BOLD : 0));
        float size = (float)(getFontSize() * ((Double)SCRIPT_SCALES.get(getScriptStyle())).doubleValue());
        FontKey fKey = new FontKey(name, style, size);
        if (null == font || !fKey.equals(fontKey)) {
            fontKey = fKey;
            font = (Font)(FONT_CACHE.get(fKey));
            if (null == font) {
                // The Font constructor takes an integer size, so the font is made at size 1 and
                // then derived at the fractional scaled size, such as 44.8.
                font = new Font(name, style, 1);
                font = font.deriveFont(size);
                FONT_CACHE.put(fKey, font);
            }
        }
    }

    /** Creates BasicStroke to be used for drawing text with the font. */
    public BasicStroke createStroke() {
        ensureFont();
        float strokeWidth = FontMetricsUtil.minusThickness(font);
        return new BasicStroke(strokeWidth);
    }

    public void setFontName(String fontName) { setValue(FONT_NAME, fontName); }
    public void setFontSize(int fontSize) { setValue(FONT_SIZE, Integer.valueOf(fontSize)); }
    public void setItalic(boolean italic) { setValue(ITALIC, Boolean.valueOf(italic)); }
    public void setBold(boolean bold) { setValue(BOLD, Boolean.valueOf(bold)); }
    public void setUnderline(boolean underline) { setValue(UNDERLINE, Boolean.valueOf(underline)); }
    public void setScriptStyle(ScriptStyle scriptStyle) { setValue(SCRIPT_STYLE, scriptStyle); }

    public void setParametersFromFont(Font iFont) {
        applyFont(iFont, true);
    }

    /**
     * Copies the name and the integer size from the font; italic and bold are set from the style
     * bits only when applyStyle is true, and otherwise the existing values stay. Underline and
     * script style are left untouched.
     */
    public void applyFont(Font iFont, boolean applyStyle) {
        setFontName(iFont.getName());
        setFontSize(iFont.getSize());
        if (applyStyle) {
            setItalic(Font.ITALIC == (Font.ITALIC & iFont.getStyle()));
            setBold(Font.BOLD == (Font.BOLD & iFont.getStyle()));
        }
    }

    /**
     * Both formats must hold the same subset of the supported parameters with equal values; two
     * formats that differ only in an unrelated parameter count as equal here.
     */
    public static boolean equalFontFormats(Format2 o1, Format2 o2) {
        Set s1 = new HashSet(o1.getParameters());
        Set s2 = new HashSet(o2.getParameters());
        s1.retainAll(SUPPORTED_PARAMETERS);
        s2.retainAll(SUPPORTED_PARAMETERS);
        if (!s1.equals(s2)) return false;
        for (Iterator i = s1.iterator(); i.hasNext(); ) {
            FormatParameter p = (FormatParameter)i.next();
            if (!o1.getValue(p).equals(o2.getValue(p))) return false;
        }
        return true;
    }

    /**
     * Cache key. hashCode leaves out size, so keys that differ only in size share a hash and
     * equals tells them apart.
     */
    private static class FontKey {
        final String name;
        final int style;
        final float size;
        FontKey(String n, int s, float sz) { name = n; style = s; size = sz; }
        public boolean equals(Object o) {
            FontKey that = (FontKey)o;
            return that.style == style && that.size == size && that.name.equals(name);
        }
        public int hashCode() { return name.hashCode() + 1023 * style; }
    }

    /**
     * Shared set of default values: the colour defaults are copied from ColourFormat, then the
     * font values are set through a wrapper that writes into the same SimpleFormat. ColourFormat
     * is the superclass, so it is initialised before this block runs.
     */
    protected static final Format2 defaultFormat;
    static {
        defaultFormat = new SimpleFormat();
        defaultFormat.copyValuesFrom(ColourFormat.defaultFormat);
        FontFormat ff = FontFormat.wrap(defaultFormat);
        ff.setFontName("Times New Roman");
        ff.setFontSize(64);
        ff.setItalic(false);
        ff.setBold(false);
        ff.setUnderline(false);
        ff.setScriptStyle(ScriptStyle.D);
    }

    /**
     * Copies the defaults into a fresh SimpleFormat so that setting values on the result does not
     * alter the shared defaultFormat.
     */
    public static FontFormat createDefault() {
        Format2 formatted = new SimpleFormat();
        formatted.copyValuesFrom(FontFormat.defaultFormat);
        return FontFormat.wrap(formatted);
    }

}
