/*
 * Maps a vector with an origin through an affine transform. apply moves the origin and the tip as
 * points and takes their difference as the new vector, so the vector follows only the linear part
 * while the origin also shifts. compute returns just the mapped vector, starting from a previous
 * Vector2D when given.
 */
package app.transform;

import java.awt.geom.AffineTransform;

import geom.vector.VectorObject;

import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.Vector2D;

public class VectorTransformer implements ObjectTransformer<IVectorObject, VectorObject>{
  public void apply(IVectorObject source, AffineTransform transform, VectorObject target) {
    double [] dst = new double[4];
    Vector2D origin = source.getOrigin();
    // The tip is the origin moved by the vector; e.g. origin (1,1) and vector (2,0) give tip
    // (3,1).
    Vector2D dstVector = origin.translate(source.getVector());
    dst[0] = origin.x;
    dst[1] = origin.y;
    dst[2] = dstVector.x;
    dst[3] = dstVector.y;
    transform.transform(dst, 0, dst, 0, 2);
    // Under a shift by (5,0), origin (1,1) and tip (3,1) map to (6,1) and (8,1), so the vector
    // stays (2,0).
    target.setVector(new Vector2D(dst[2] - dst[0] , dst[3] - dst[1]));
    target.setOrigin(new Vector2D(dst[0], dst[1]));
  }

  public Object compute(IVectorObject source, Object previousValue, AffineTransform transform, VectorObject target) {
    double [] coords = new double[2];
    Vector2D v;
    if (previousValue == null) {
      v = source.getVector();
    }else {
      v = (Vector2D)previousValue;
    }
    coords[0] = v.x;
    coords[1] = v.y;
    // This transforms the vector as a direction, so the translation part of the transform is not
    // added to it, matching apply.
    transform.deltaTransform(coords, 0, coords, 0, 1);
    return new Vector2D(coords[0], coords[1]);
  }

  public Class getOperableType() {
    return IVectorObject.class;
  }
}
