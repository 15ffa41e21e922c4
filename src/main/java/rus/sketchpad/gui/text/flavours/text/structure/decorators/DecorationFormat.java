/*
 * Holds over/under decoration settings on top of the font settings of a format: which mark to draw
 * and whether it goes above the content. A default is built once at class load from the font
 * defaults, with RIGHTARROW placed above. createDefault2 returns a new format filled from this
 * default, and wrap2 reuses an object that is already a DecorationFormat.
 */
package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.SimpleFormat;

/**
 * The format of the Over and Under structure.
 *
 */
public class DecorationFormat extends FontFormat {

    public static final FormatParameter DECORATION_KEY =
            new FormatParameter("ou-decoration", Decoration.class);

    public static final FormatParameter OVER_KEY =
            new FormatParameter("ou-over", Boolean.class);

    private static final Format2 defaultFormat
            = new SimpleFormat();

    static {
        defaultFormat.copyValuesFrom(FontFormat.defaultFormat);
        final DecorationFormat myDefault = wrap2(defaultFormat);
        myDefault.setDecoration(Decoration.RIGHTARROW);
        // Over is true by default, so a new decoration sits above its content unless it is
        // changed.
        myDefault.setOver(true);
    }

    /**
     * @param fs Format2s
     */
    public DecorationFormat(final Format2 fs) {
        super(fs);
    }

    /**
     * An existing DecorationFormat is returned unchanged, which avoids wrapping twice.
     */
    public static DecorationFormat wrap2(final Format2 fs) {
        if (fs instanceof DecorationFormat) {
            return (DecorationFormat) fs;
        } else {
            return new DecorationFormat(fs);
        }
    }

    public Decoration getDecoration() {
        return (Decoration) getValue(DECORATION_KEY);
    }

    public boolean isOver() {
        // The stored Boolean is unboxed here, and a value of any other type makes the cast throw
        // ClassCastException.
        return (Boolean) getValue(OVER_KEY);
    }

    public void setDecoration(final Decoration decoration) {
        setValue(DECORATION_KEY, decoration);
    }

    public void setOver(final boolean over) {
        setValue(OVER_KEY, over);
    }

    /**
     * A new SimpleFormat is filled from the defaults, so changes made by the caller stay off the
     * shared default object.
     */
    public static DecorationFormat createDefault2() {
        final Format2 fs = new SimpleFormat();
        fs.copyValuesFrom(defaultFormat);
        return wrap2(fs);
    }

    /**
     * Over/Under decoration type.
     */
    public enum Decoration {
        TILDE, HAT, LINE, LEFTARROW, RIGHTARROW
    }
}
