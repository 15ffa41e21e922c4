/*
 * Maps a single point through an affine transform, translation included. apply writes the image
 * into the target point, and compute returns it as a Vector2D, starting from a previous Vector2D
 * when given.
 */
package app.transform;

import glue.PointObject;

import java.awt.geom.AffineTransform;

import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.Vector2D;

public class PointTransformer implements ObjectTransformer<IPointObject, PointObject> {

  public void apply(IPointObject source, AffineTransform transform, PointObject target) {
    Vector2D v = source.getVector();
    double [] points = new double[2];
    points[0] = v.x;
    points[1] = v.y;
    transform.transform(points, 0, points, 0, 1);
    target.setVector(new Vector2D(points[0], points[1]));
  }

  public Object compute(IPointObject source, Object previousVal, AffineTransform transform, PointObject target) {
    Vector2D  v;
    if (previousVal == null) {
      v = source.getVector();
    } else {
      v = (Vector2D)previousVal;
    }
    double [] coords = new double[2];
    coords[0] = v.x;
    coords[1] = v.y;
    // Example: point (1,2) under a shift by (3,0) becomes (4,2).
    transform.transform(coords, 0, coords, 0, 1);
    return new Vector2D(coords[0], coords[1]);
  }

  public Class getOperableType() {
    return IPointObject.class;
  }
}
