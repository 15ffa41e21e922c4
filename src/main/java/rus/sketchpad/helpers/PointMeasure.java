package rus.sketchpad.helpers;

import rus.sketchpad.model.Vector2D;

/**
 * A curve function that can give the exact parameter of a point on it.
 */
public interface PointMeasure {

    /**
     * Gives the curve parameter of point.
     */
    double measure(Vector2D point);
}
