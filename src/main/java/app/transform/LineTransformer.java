/*
 * Maps a line through an affine transform by moving its points at parameters 0 and 1 and
 * rebuilding origin and direction from their images. apply writes into a LineObject. compute
 * returns a new LineCurve tied to the target and can start from a previous TangentCurve.
 */
package app.transform;

import java.awt.geom.AffineTransform;

import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;

import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.geom.lines.LineObject;

public class LineTransformer implements ObjectTransformer<ILineObject, LineObject> {

  public void apply(ILineObject source, AffineTransform transform, LineObject target) {
    Vector2D o = source.toCoordinate(0.0);
    // This holds the point at parameter 1, not yet a direction; the direction is its difference
    // from the origin after mapping.
    Vector2D tangent = source.toCoordinate(1.0);
    double [] dst = new double[4];
    dst[0] = o.x;
    dst[1] = o.y;
    dst[2] = tangent.x;
    dst[3] = tangent.y;
    transform.transform(dst, 0, dst, 0, 2);
    o = new Vector2D(dst[0], dst[1]);
    tangent = new Vector2D(dst[2], dst[3]);
    target.setOrigin(o);
    // Taking the difference of mapped points keeps only the linear part; e.g. origin (0,0) and
    // point (1,0) under a shift by (5,0) map to (5,0) and (6,0), giving direction (1,0).
    target.setTangent(new Vector2D(tangent.x - o.x, tangent.y - o.y));
  }

  public Object compute(ILineObject source, Object previousValue, AffineTransform transform, LineObject target) {
    Vector2D o;
    Vector2D tangent;

    // A previous value replaces the source, so this step transforms the already transformed line.
    TangentCurve sourceLine = previousValue != null ? (TangentCurve)previousValue : source;
    o = sourceLine.vector(0.0);
    tangent = sourceLine.vector(1.0);

    double[] dst = new double[4];
    dst[0] = o.x;
    dst[1] = o.y;
    dst[2] = tangent.x;
    dst[3] = tangent.y;
    transform.transform(dst, 0, dst, 0, 2);
    o = new Vector2D(dst[0], dst[1]);
    tangent = new Vector2D(dst[2], dst[3]);
    Vector2D tangentVector = new Vector2D(tangent.x - o.x, tangent.y - o.y);
    return new LineCurve(target, o, tangentVector);
  }

  public Class getOperableType() {
    return ILineObject.class;
  }
}
