/*
 * Describes a parametric arc by its center, radius, start angle and angular extent, with a mapping
 * from parameter to point.
 */
package app.geometry.curve;

import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.Vector2D;

public interface ArcCurve extends ParametricCurve {
    Vector2D getCenter();

    double getRadius();

    double getAngleStart();

    double getAngleExtent();

    Vector2D toCoordinate(double t);
}
