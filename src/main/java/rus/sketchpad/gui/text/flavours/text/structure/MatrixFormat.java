/*
 * Adds horizontal and vertical matrix padding to the font settings of a format. The padding is
 * stored as a factor and multiplied by the font size when read, so spacing grows with the text.
 * The defaults are built once at class load from the font defaults plus the "Matrix" entries of
 * DecoratorDefaults, and createDefault6 returns a new format filled from them.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import rus.sketchpad.gui.text.flavours.text.structure.decorators.DecoratorDefaults;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.SimpleFormat;

/**
 * The format of the matrix structure.
 */
public class MatrixFormat extends FontFormat {

    public static final FormatParameter H_PADDING_KEY =
            new FormatParameter("mat-hpadding", Float.class);

    public static final FormatParameter V_PADDING_KEY =
            new FormatParameter("mat-vpadding", Float.class);

    private static final Format2 defaultFormat
            = new SimpleFormat();

    static {
        defaultFormat.copyValuesFrom(FontFormat.defaultFormat);
        final MatrixFormat myDefault = wrap5(defaultFormat);
        // Each padding default is looked up under the "Matrix" name together with the same key
        // used to store it.
        myDefault.setHPadding(DecoratorDefaults.getFloat("Matrix", H_PADDING_KEY));
        myDefault.setVPadding(DecoratorDefaults.getFloat("Matrix", V_PADDING_KEY));
    }

    /**
     * @param fs Format2s
     */
    public MatrixFormat(final Format2 fs) {
        super(fs);
    }

    /**
     * An existing MatrixFormat is reused, so no second wrapper is built around it.
     */
    public static MatrixFormat wrap5(final Format2 fs) {
        if (fs instanceof MatrixFormat) {
            return (MatrixFormat) fs;
        } else {
            return new MatrixFormat(fs);
        }
    }

    public float getScaledHPadding() {
        // The stored Float is multiplied by the Integer font size. For example, a factor of 0.25
        // at size 12 gives 3.0. A value stored with any other type makes the cast throw
        // ClassCastException.
        return (Float) getValue(H_PADDING_KEY) * ((Integer) getValue(FONT_SIZE)).intValue();
    }

    public float getScaledVPadding() {
        return (Float) getValue(V_PADDING_KEY) * ((Integer) getValue(FONT_SIZE)).intValue();
    }

    public void setHPadding(final float padding) {
        setValue(H_PADDING_KEY, padding);
    }

    public void setVPadding(final float padding) {
        setValue(V_PADDING_KEY, padding);
    }

    /**
     * A new SimpleFormat is filled from the defaults, so the caller gets its own object and not
     * the shared default.
     */
    public static MatrixFormat createDefault6() {
        final Format2 fs = new SimpleFormat();
        fs.copyValuesFrom(defaultFormat);
        return wrap5(fs);
    }
}
