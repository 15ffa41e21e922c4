/*
 * Maps a locus curve point by point through an affine transform and stores the mapped curve in the
 * target.
 */
package app.transform;

import java.awt.geom.AffineTransform;

import gnu.trove.TObjectFunction;

import locus.LocusObject;

import rus.sketchpad.helpers.rasterizing.Locus;
import rus.sketchpad.model.Vector2D;

public class CurveTransformer implements ObjectTransformer<LocusObject, LocusObject> {

  public void apply(LocusObject source, final AffineTransform transform, LocusObject target) {
    Locus loc = source.getCurve();
    // One two-slot buffer is reused for every point; each result is copied into a new Vector2D
    // before the next point overwrites the buffer.
    final double[] coords = new double[2];
    target.setCurve(loc.map(new TObjectFunction() {
      public Vector2D transformPoint(Vector2D p) {
        // Null entries in the curve stay null instead of being mapped.
        if (p == null) return null;
        coords[0] = p.x;
        coords[1] = p.y;
        transform.transform(coords, 0, coords, 0, 1);
        return new Vector2D(coords[0], coords[1]);
      }

      // The function interface passes Object, so each element is cast to Vector2D here.
      public Object execute(Object input) {
        return transformPoint((Vector2D)input);
      }
      
    }));
  }

  public Object compute(LocusObject source, Object previousValue, AffineTransform transform, LocusObject target) {
    return null;
  }

  public Class getOperableType() {
    return LocusObject.class;
  }
}
