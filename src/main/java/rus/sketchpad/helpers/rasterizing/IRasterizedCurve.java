/*
 * Read-only view of a sampled parametric curve: chain ends, bounds, distance to the polyline,
 * cached points, size and the optional grid function.
 */
package rus.sketchpad.helpers.rasterizing;

import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.IGridFunction;
import rus.sketchpad.model.Vector2D;

public interface IRasterizedCurve extends IParametricCurve {

    ICurveNode first();

    ICurveNode last();

    Rectangle2D getBounds();

    double ldistance(Vector2D point);

    boolean isEmpty();

    Vector2D[] getValues();

    IGridFunction getFunc();

    int getSize();
}
