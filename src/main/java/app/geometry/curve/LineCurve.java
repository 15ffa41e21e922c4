/*
 * Represents a straight curve as origin + direction·t, with the allowed parameter range taken from
 * a LineVariant. vector and toParametric convert between parameters and points, rejecting or
 * clamping parameters outside that range. contains checks both the range and collinearity. roots
 * intersects the curve with a segment through the static intersectSegment, which takes the curve,
 * origin and direction as separate arguments.
 */
package app.geometry.curve;

import rus.sketchpad.helpers.ParametricCurve.Type;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

public class LineCurve implements TangentCurve {
    private static final Vector2D NO_ROOTS[] = GeometryHelper.EMPTY_POINTS;

    private final LineVariant variant;
    private final Vector2D origin;
    private final Vector2D direction;

    public LineCurve(ILineObject lineObject, Vector2D origin, Vector2D direction) {
        this(lineObject.getLineVariant(), origin, direction);
    }

    /**
     * Rejects a null origin or direction up front; variant must be non-null as well, since every
     * range query dereferences it.
     */
    public LineCurve(LineVariant variant, Vector2D origin, Vector2D direction) {
        if (origin == null)
            throw new NullPointerException("origin can't be null");
        if (direction == null)
            throw new NullPointerException("tangent can't be null");

        this.variant = variant;
        this.origin = origin;
        this.direction = direction;
    }

    public Vector2D getOrigin() {
        return origin;
    }

    public Vector2D tangent() {
        return direction;
    }

    public Type type() {
        return Type.GENERAL;
    }

    /**
     * Returns null, not a clamped point, when param lies outside the variant's range, so callers
     * must check for it.
     */
    public Vector2D vector(double param) {
        if (getRangeLower() <= param && getRangeUpper() >= param)
            return origin.translate(direction.x * param, direction.y * param);
        else
            return null;
    }

    /**
     * Projects coord onto the line: t is (coord − origin)·direction divided by direction.abs2(),
     * then clamped to the range. With origin (0,0), direction (1,0), range [0,1] and coord (3,5),
     * t = 3 clamps to 1.
     */
    public double toParametric(Vector2D coord) {
        Vector2D a = coord.diff(origin);

        final double tb = getRangeUpper();
        final double ta = getRangeLower();

        double t = a.dotprod(direction) / direction.abs2();

        return tb <= t ? tb : (ta >= t ? ta : t); // in limit [ta,tb]
    }

    public double getRangeUpper() {
        return variant.getRangeUpper();
    }

    public double getRangeLower() {
        return variant.getRangeLower();
    }

    public boolean isParameterValid(double param) {
        return param >= getRangeLower() && param <= getRangeUpper();
    }


    /**
     * The direction is the same for every parameter, so the argument is ignored.
     */
    public Vector2D tangent(double parameter) {
        return direction;
    }

    /**
     * Uses the same projection as toParametric but without clamping, so points beyond the range
     * fail; areParallel then rejects points that lie off the line.
     */
    public boolean contains(Vector2D coord) {
        Vector2D a = coord.diff(origin);

        final double tb = getRangeUpper();
        final double ta = getRangeLower();
        final double t = a.dotprod(direction) / direction.abs2();

        return t <= tb && t >= ta && GeometryHelper.areParallel(direction, a);

    }

    public Vector2D[] roots(Vector2D start, Vector2D end) {
        return intersectSegment(this, origin, direction, start, end);
    }


    /**
     * Solves origin + direction·p = start + s·q by Cramer's rule, with dn the cross product of
     * direction and s. The hit counts only when p is valid for curve and q lies in [0,1], that is,
     * within the segment.
     */
    public static Vector2D[] intersectSegment(ParametricCurve curve, Vector2D origin, Vector2D direction, Vector2D start, Vector2D end) {
        final Vector2D s = end.diff(start); // param in [0,1], used only if t in range correct
        final double dn = direction.y * s.x - direction.x * s.y;

        // A near-zero dn also covers collinear overlapping lines, which likewise yield no roots.
        if (Math.abs(dn) < 1e-10) {
            // Lines are parallel, obviously no intersection
            return NO_ROOTS;
        } else {
            final double a = origin.x;
            final double b = origin.y;

            final double Xs = start.x;
            final double Ys = start.y;

            // Example: origin (0,0), direction (1,0) and the segment from (0.5,−1) to (0.5,1) give
            // s = (0,2), dn = −2, param_dn = 0.5 and param__s = 0.5, so the root is
            // curve.vector(0.5) = (0.5,0).
            final double param_dn = (a * s.y - Xs * s.y - b * s.x + Ys * s.x) / dn;
            final double param__s = (-b * direction.x + Ys * direction.x + a * direction.y - Xs * direction.y) / dn;
            // param_dn -> shape param
            // param__s -> range param
            if (curve.isParameterValid(param_dn) &&
                    param__s >= 0 && param__s <= 1) { // projected point inside of segment
                return new Vector2D[]{
                        curve.vector(param_dn)
                };
            } else
                return NO_ROOTS;
        }
    }


}
