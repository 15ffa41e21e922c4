package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.SimpleFormat;

/**
 * <code>SqrtFormat</code> provides a thin typed wrapper around a
 * <code>Format2</code> instance that provides access to the parameters of a
 * square root decoration.
 *
 * @see FormatParameter
 */
public class SqrtFormat extends FontFormat {

    /** Default values for the square root parameters. */
    private static final Format2 defaultFormat;

    /** Format parameter for the minimum scale factor to apply. */
    public final static FormatParameter minimumSizeFactor;

    /** Format parameter for the maximum scale factor to apply. */
    public final static FormatParameter maximumSizeFactor;

    /**
     * Format parameter for the horizontal space between the edge of the element
     * to decorate and the end of the horizontal tail decoration.
     */
    public final static FormatParameter hSpace;

    /** Format parameter for the height of the hat. */
    public final static FormatParameter hatHeight;

    static {
        // The parameters must be created before the defaults are set, since the setters below
        // store values under these keys.
        minimumSizeFactor = new FormatParameter("sq-minimum-size-factor", Float.class);
        maximumSizeFactor = new FormatParameter("sq-maximum-size-factor", Float.class);
        hSpace = new FormatParameter("sq-hspace", Float.class);
        hatHeight = new FormatParameter("sq-hat-height", Float.class);
        defaultFormat = new SimpleFormat();
        // Font values are copied first, so the square-root defaults extend the font defaults
        // instead of replacing them.
        defaultFormat.copyValuesFrom(FontFormat.defaultFormat);

        // Wrapping the shared default format lets the typed setters write straight into it.
        final SqrtFormat defaults = wrap3(defaultFormat);
        defaults.setMinimumSizeFactor(DecoratorDefaults.getFloat("Sqrt", minimumSizeFactor));
        defaults.setMaximumSizeFactor(DecoratorDefaults.getFloat("Sqrt", maximumSizeFactor));
        defaults.setHSpace(DecoratorDefaults.getFloat("Sqrt", hSpace));
        defaults.setHatHeight(DecoratorDefaults.getFloat("Sqrt", hatHeight));
    }

    /**
     * Construct a @link{SqrtFormat} wrapping the given @link{Format2} object.
     *
     * @param source the <code>Format2</code> to wrap.
     */
    public SqrtFormat(final Format2 source) {
        super(source);
    }

    /**
     * Wraps a @link{Format2} object into a <code>SqrtFormat</code>.
     *
     * @param source the <code>Format2</code> object to wrap.
     * @return a <code>SqrtFormat</code> wrapping the
     * <code>Format2</code> object.
     */
    public static SqrtFormat wrap3(final Format2 source) {
        // An object that is already a SqrtFormat is returned as it is, so no wrapper is stacked on
        // another.
        if (source instanceof SqrtFormat) {
            return (SqrtFormat) source;
        }

        return new SqrtFormat(source);
    }

    /**
     * Returns the thickness of the pen to draw with.
     *
     * @return thickness of the pen, as a <code>float</code> value.
     */
    public float getThickness() {
        return FontMetricsUtil.minusThickness(getFont());
    }

    /**
     * Get the minimal scale factor to apply.
     *
     * @return a <code>float</code> value for the minimal scale factor.
     */
    public float getMinimumSizeFactor() {
        // The stored value is a plain Float scaled by the current font size, so the result follows
        // the font. A missing value fails on the cast or the unboxing.
        return DecoratorDefaults.scaleFontSize(getFont(), ((Float) getValue(SqrtFormat.minimumSizeFactor)).floatValue());
    }

    /**
     * Get the maximal scale factor to apply.
     *
     * @return a <code>float</code> value for the maximal scale factor.
     */
    public float getMaximumSizeFactor() {
        return DecoratorDefaults.scaleFontSize(getFont(), ((Float) getValue(SqrtFormat.maximumSizeFactor)).floatValue());
    }

    /**
     * Get the horizontal space between the element to decorate and the end of
     * horizontal tail decoration.
     *
     * @return a <code>float</code> value for the horizontal space.
     */
    public float getHSpace() {
        return DecoratorDefaults.scaleFontSize(getFont(), ((Float) getValue(SqrtFormat.hSpace)).floatValue());
    }

    /**
     * Get the height of the hat.
     *
     * @return a <code>float</code> value for the height of the hat.
     */
    public float getHatHeight() {
        return DecoratorDefaults.scaleFontSize(getFont(), ((Float) getValue(SqrtFormat.hatHeight)).floatValue());
    }

    /**
     * Store the minimal scale factor to apply.
     *
     * @param factor a <code>float</code> value for the minimal scale factor.
     */
    public void setMinimumSizeFactor(final float factor) {
        setValue(SqrtFormat.minimumSizeFactor, Float.valueOf(factor));
    }

    /**
     * Store the maximal scale factor to apply.
     *
     * @param factor a <code>float</code> value for the maximal scale factor.
     */
    public void setMaximumSizeFactor(final float factor) {
        setValue(SqrtFormat.maximumSizeFactor, Float.valueOf(factor));
    }

    /**
     * Store the horizontal space between the element to decorate and the end
     * of horizontal tail decoration.
     *
     * @param hspace a <code>float</code> value for the horizontal space.
     */
    public void setHSpace(final float hspace) {
        setValue(SqrtFormat.hSpace, Float.valueOf(hspace));
    }

    /**
     * Store the height of the hat.
     *
     * @param height a <code>float</code> value for the height of the hat.
     */
    public void setHatHeight(final float height) {
        setValue(SqrtFormat.hatHeight, Float.valueOf(height));
    }

    /**
     * Creates a new <code>SqrtFormat</code> holding a copy of the default
     * values.
     *
     * @return a newly-created <code>SqrtFormat</code>.
     */
    public static SqrtFormat createDefault3() {
        final Format2 Format2 = new SimpleFormat();
        // The defaults are copied into a fresh format, so changing the result never alters the
        // shared defaults.
        Format2.copyValuesFrom(defaultFormat);

        return wrap3(Format2);
    }
}
