/*
 * Three named line variants, each fixing the lower and upper parameter bounds that make a line
 * infinite, one-sided or bounded.
 */
package rus.sketchpad.model.impl.geom.lines;

import java.util.List;

import rus.sketchpad.helpers.EnumType;

/**
 * Вариант линии
 * @see app.geometry.curve.LineCurve
 * @see LineObject
 */
public final class LineVariant extends EnumType {
    public static final LineVariant LINE = new LineVariant("line-variant.line");
    public static final LineVariant RAY = new LineVariant("line-variant.ray");
    public static final LineVariant SEGMENT = new LineVariant("line-variant.segment");

    private LineVariant(String name) {
        super(name);
    }

    public double getRangeUpper() {
        // Only SEGMENT is bounded above, at 1.0. Together with getRangeLower this gives SEGMENT
        // [0, 1], RAY [0, +∞) and LINE (−∞, +∞).
        return this == SEGMENT ? 1.0 : Double.POSITIVE_INFINITY;
    }

    public double getRangeLower() {
        return this == LINE ? Double.NEGATIVE_INFINITY : 0.0;
    }

    public static List getLineVariants() {
        return getEnumList(LineVariant.class);
    }

    public static LineVariant byName(String name) {
        return (LineVariant) getEnum(LineVariant.class, name);
    }
}
