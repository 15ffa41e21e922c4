/*
 * Enumerates the stroke styles and builds their drawable shapes on a curve. Straight strokes are
 * one segment per stroke, placed at curve parameters spaced by a screen distance around a location
 * and turned perpendicular to the curve there. Curly strokes are one path whose number of loops
 * equals the stroke count, placed once at the location. Placement lists come back as shape,
 * parameter, angle and length records, with shared empty arrays meaning nothing to draw.
 */
package rus.sketchpad.model.impl.decorative.stroke;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.List;

import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.view.ISpace;

public class StrokeVariant extends EnumType {

    /**
     * Both variants allow at most 5 strokes, the upper bound DecorativeStroke checks and cycles
     * through.
     */
    public static final StrokeVariant STRAIGHT = new StrokeVariant("stroke-variant.straight", 5);
    public static final StrokeVariant CURLY = new StrokeVariant("stroke-variant.curly", 5);

    private final int maxStrokes;

    private StrokeVariant(String key, int maxStrokes) {
        super(key);
        this.maxStrokes = maxStrokes;
    }

    public static List getStrokeVariants() {
        return getEnumList(StrokeVariant.class);
    }

    public static StrokeVariant byName(String s) {
        return (StrokeVariant) getEnum(StrokeVariant.class, s);
    }

    public int getMaxStrokes() {
        return maxStrokes;
    }

    public StrokePoint[] generateStroke(IParametricCurveObject curve, ISpace space, double location, int lineLength, int strokeLength, int strokesCount) {
        // Dispatch is by identity, so only the two constants are handled; the curly variant does
        // not use the screen space.
        if (STRAIGHT == this) {
            return buildStraightStrokes(curve, space, location, lineLength, strokeLength, strokesCount);
        }
        if (CURLY == this) {
            return buildCurlyStrokes(curve, location, lineLength, strokeLength, strokesCount);
        }
        // Thrown for any instance that is neither of the two constants.
        throw new IllegalStateException("Something went horribly wrong, self-destruct in 5 seconds. Have a nice day...");
    }

    private StrokePoint[] buildStraightStrokes(IParametricCurveObject curve, ISpace space, double location, int lineLength, int strokeLength, int strokesCount) {
        // strokeLength doubles as the screen spacing between strokes and as each stroke's length.
        double[] parameters = computeParameters(curve, location, strokesCount, strokeLength, space);
        // Compared by identity with the shared empty array, which stands for a count of zero or a
        // failed spacing step.
        if (NO_PARAMETERS == parameters) {
            return NO_STROKES;
        }

        // One horizontal segment centred at the origin, 2*lineLength long, reused by every stroke
        // and turned by its phase.
        Line2D.Double shape = new Line2D.Double(-lineLength, 0, lineLength, 0);

        StrokePoint[] result = new StrokePoint[strokesCount];

        for (int i = 0; i < strokesCount; i++) {
            // The phase is the angle of the normal, so each segment crosses the curve at a right
            // angle.
            double phase = curve.tangent(parameters[i]).perpend().phi();
            result[i] = new StrokePoint(shape, parameters[i], phase, strokeLength);
        }

        return result;
    }

    private StrokePoint[] buildCurlyStrokes(IParametricCurveObject curve, double location, int lineLength, int strokeLength, int strokesCount) {
        GeneralPath shape = new GeneralPath();

        // Integer arithmetic throughout: the path starts at half the total height
        // (n+2)*strokeLength and descends by strokeLength per curve to about the negative of that,
        // e.g. n=2, strokeLength=4 runs from y=8 to y=-8; strokeLength/8 truncates to 0 there.
        int y = (2+strokesCount)*strokeLength/2;
        int end;
        shape.moveTo(lineLength/2, y);
        shape.curveTo(0, y - strokeLength/8, -lineLength, y - strokeLength/2, -lineLength, y - strokeLength);
        y -= strokeLength;

        for (int i = 0; i < strokesCount; i++) {
            // end alternates between +lineLength and -lineLength, so successive loops swing to
            // opposite sides.
            end = 0 != (i%2)? -lineLength: lineLength;
            shape.curveTo(-end, y - strokeLength/4, -end/8, y - strokeLength/2, 0, y - strokeLength/2);
            shape.curveTo(end/8, y - strokeLength/2, end, y - 3*strokeLength/4, end, y - strokeLength);
            y -= strokeLength;
        }

        // The closing half-width takes its side from the parity of the count, so the tail leaves
        // from the side the last loop ended on.
        end = ((0 != (strokesCount%2))? -lineLength: lineLength)/2;
        shape.curveTo(-end*2, y - strokeLength/2, 0, y - 7*strokeLength/8, end, y - strokeLength);

        double phase = curve.tangent(location).perpend().phi();
        // A single placement at the location itself with a fixed length of 2, however many loops
        // the path holds.
        StrokePoint strokePoint = new StrokePoint(shape, location, phase, 2);

        return new StrokePoint[] {strokePoint};
    }

    //curve parameters of the strokes, spaced by offset screen units around location
    private double[] computeParameters(IParametricCurveObject curve, double location, int strokesCount, int offset, ISpace space) {
        // A count of zero yields no parameters and therefore no strokes.
        if (0 == strokesCount) return NO_PARAMETERS;

        double[] result = new double[strokesCount];

        int begin;
        int backCount;
        int frontCount;
        // Even counts put the first stroke half a spacing forward so strokes sit symmetrically
        // around location, e.g. 4 strokes at +0.5, +1.5, -0.5 and -1.5 spacings; odd counts put
        // one at location, e.g. 3 at 0, +1 and -1.
        if (0 == strokesCount%2) {
            result[0] = GeometryHelper.screenDistanceParam(curve, location, true, offset/2, space);
            if (Double.isNaN(result[0]))
                return NO_PARAMETERS;
            frontCount = (strokesCount - 2)/2;
            backCount = frontCount + 1;
            begin = 1;
        } else {
            result[0] = location;
            backCount = frontCount = strokesCount/2;
            begin = 1;
        }

        // Both runs start from result[0], one forward and one backward; a failure in either
        // discards the whole set.
        if (!fillParameters(curve, result, true, result[0], begin, frontCount, offset, space)
                || !fillParameters(curve, result, false, result[0], begin+frontCount, backCount, offset, space)) {
            return NO_PARAMETERS;
        }

        return result;
    }

    private boolean fillParameters(IParametricCurveObject curve, double[] parameters, boolean forward, double start, int from, int count, int offset, ISpace space) {
        // Each parameter is measured from the previous one, so spacings accumulate along the
        // curve; writing starts at index from and fills count slots.
        for (int i = 0; i < count; i++, from++) {
            parameters[from] = GeometryHelper.screenDistanceParam(curve, start, forward, offset, space);
            // A NaN from the distance helper stops the run; slots already written are left, but
            // the caller drops them.
            if (Double.isNaN(parameters[from])) {
                return false;
            }
            start = parameters[from];
        }

        return true;
    }

    /**
     * Immutable placement record: a shape in local coordinates, the curve parameter it sits at,
     * the rotation angle, and a length.
     */
    public static class StrokePoint {
        public final Shape shape;
        public final double position;
        public final double phase;
        public final int length;

        public StrokePoint(Shape shape, double position, double phase, int length) {
            this.shape = shape;
            this.position = position;
            this.phase = phase;
            this.length = length;
        }
    }

    /**
     * Shared empty results, returned and compared by identity instead of allocating new empty
     * arrays.
     */
    private static final StrokePoint[] NO_STROKES = new StrokePoint[0];
    private static final double[] NO_PARAMETERS = new double[0];
}
