/*
 * Wraps any Format2 as a font format that also carries two fraction spacings, horizontal and
 * vertical, and turns them into font-scaled sizes for drawing a fraction. A spacing missing from
 * the wrapped format is read from a shared default format instead. That default is seeded once
 * from the font defaults and the "Frac" decorator defaults. The view-facing getters near the end
 * only forward to the spacing, thickness and width getters above them.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.flavours.text.structure.decorators.DecoratorDefaults;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.SimpleFormat;

public class FractionBlock extends FontFormat {

    public static final FormatParameter hSpaceParameter = new FormatParameter("fr-hspace", Float.class);
    public static final FormatParameter vSpaceParameter = new FormatParameter("fr-vspace", Float.class);

    /**
     * Negative means the width of "f" has not been measured yet; getFWidth fills it on first use
     * and returns the stored value after that.
     */
    private float cachedFWidth = -1f;

    private static final Format2 defaultFormat = new SimpleFormat();

    static {
        // Runs after defaultFormat is assigned, as static initializers run in textual order; it
        // starts from the font defaults, then writes the two spacings through a FractionBlock
        // wrapper around that format.
        defaultFormat.copyValuesFrom(FontFormat.defaultFormat);
        FractionBlock fraction = FractionBlock.fromFormat(defaultFormat);
        fraction.setHSpace(DecoratorDefaults.getFloat("Frac", hSpaceParameter));
        fraction.setVSpace(DecoratorDefaults.getFloat("Frac", vSpaceParameter));
    }

    public FractionBlock(Format2 format) {
        super(format);
    }

    /**
     * Returns the argument itself when it already is a FractionBlock, so repeated calls never
     * stack wrappers; any other format gets a new wrapper.
     */
    public static FractionBlock fromFormat(Format2 format) {
        if (format instanceof FractionBlock) {
            return (FractionBlock) format;
        }
        return new FractionBlock(format);
    }

    public float getThickness() {
        return FontMetricsUtil.minusThickness(getFont());
    }

    public float getHSpace() {
        // The stored spacing is a raw value that DecoratorDefaults.scaleFontSize sizes against the
        // current font; getVSpace below works the same way for the vertical spacing.
        return DecoratorDefaults.scaleFontSize(getFont(), spacing(hSpaceParameter));
    }

    public float getVSpace() {
        return DecoratorDefaults.scaleFontSize(getFont(), spacing(vSpaceParameter));
    }

    private float spacing(FormatParameter parameter) {
        // A parsed fraction's format carries no spacings of its own: the shared defaults apply.
        Object value = getValue(parameter);
        // getValue yields null when the parameter is unset, and then the shared default is read;
        // either value must be a Float or the cast throws.
        return ((Float) (null != value ? value : defaultFormat.getValue(parameter))).floatValue();
    }

    public float getFWidth() {
        if (cachedFWidth < 0) {
            cachedFWidth = FontMetricsUtil.getGlyphsWidth("f", getFont());
        }
        return cachedFWidth;
    }

    public void setHSpace(float space) {
        setValue(hSpaceParameter, space);
    }

    public void setVSpace(float space) {
        setValue(vSpaceParameter, space);
    }

    public static FractionBlock createDefault() {
        // Each call copies the defaults into a new SimpleFormat, so changes to the result leave
        // the shared defaults untouched.
        Format2 format = new SimpleFormat();
        format.copyValuesFrom(defaultFormat);
        return fromFormat(format);
    }


    /*
     * The names the fraction view reads the same values by.
     */
    public static FractionBlock of(Format2 format) {
        return fromFormat(format);
    }

    /** Gap between the bar and the numerator or denominator. */
    public float getVerticalGap() {
        return getVSpace();
    }

    /** Space left and right of the wider of numerator and denominator. */
    public float getHorizontalPadding() {
        return getHSpace();
    }

    public float getBarThickness() {
        return getThickness();
    }

    /** How far the bar reaches past the numerator and denominator: the width of an "f". */
    public float getBarInset() {
        // Half of the cached "f" width; for an "f" 6 wide this gives 3.
        return getFWidth() / 2;
    }

    public java.awt.Color getColor() {
        return getFgColour();
    }

}
