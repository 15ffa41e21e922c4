package rus.sketchpad.helpers;

import rus.sketchpad.model.Vector2D;

/**
 * A vector function that can also give the parameter of a point of its curve.
 */
public interface IGridFunction extends IVectorFunction {

    /**
     * Gives the parameter of a point on the curve, in the form eval takes.
     */
    double param(Vector2D point);
}
