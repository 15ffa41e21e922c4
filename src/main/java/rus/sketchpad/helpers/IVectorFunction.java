package rus.sketchpad.helpers;

import rus.sketchpad.model.Vector2D;

/**
 * A function from a real parameter to a plane point (null where it is undefined).
 */
public interface IVectorFunction {

    /**
     * The kind of curve the function draws (e.g. 1 for a plot y = f(x), where the parameter is x).
     */
    int getType();

    /**
     * A null result marks a parameter where there is no point, so results need a null check.
     */
    Vector2D eval(double param);
}
