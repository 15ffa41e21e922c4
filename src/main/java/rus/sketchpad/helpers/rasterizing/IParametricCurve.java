package rus.sketchpad.helpers.rasterizing;

import rus.sketchpad.helpers.IVectorFunction;
import rus.sketchpad.model.Vector2D;

/**
 * A curve given by a vector function over a parameter range, with tangents and the inverse
 * mapping.
 */
public interface IParametricCurve extends IVectorFunction {

    Vector2D tangent(double param);

    /**
     * Inverse of evaluating the function: the parameter of a point on the curve.
     */
    double toParametric(Vector2D point);

    double getRangeLower();

    double getRangeUpper();

    boolean isParameterValid(double param);

    boolean contains(Vector2D point);
}
