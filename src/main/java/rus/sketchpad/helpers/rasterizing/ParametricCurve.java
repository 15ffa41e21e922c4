/*
 * Declares, on top of the base curve, point-to-parameter mapping, tangents, parameter bounds and
 * validity, containment and roots between two points.
 */
package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.model.Vector2D;

public interface ParametricCurve extends rus.sketchpad.helpers.ParametricCurve {
    double toParametric(Vector2D vector2D);

    Vector2D tangent(double parameter);

    double getRangeUpper();

    double getRangeLower();

    boolean isParameterValid(double p);

    boolean contains(Vector2D vector2D);

    Vector2D[] roots(Vector2D start, Vector2D end);
}
