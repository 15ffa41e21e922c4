/*
 * A parametric curve that also exposes a fixed tangent direction and an origin.
 */
package app.geometry.curve;

import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.Vector2D;

public interface TangentCurve extends ParametricCurve {
    Vector2D tangent();

    Vector2D getOrigin();
}
