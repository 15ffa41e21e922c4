package app.transform;

import java.awt.geom.AffineTransform;

import rus.sketchpad.model.IGeomObject;

/**
 * Applies an affine transform to a source object, either writing the result into
 * the target object or computing it as an analytic value.
 */
public interface ObjectTransformer<S extends IGeomObject, T extends IGeomObject> {
  /**
   * Writes source transformed by transform into target; target is mutated in place and nothing is
   * returned.
   */
  void apply(S source, AffineTransform transform, T target);
  /**
   * Returns a fresh value; previousValue, when non-null, replaces the source's own geometry as the
   * input.
   */
  Object compute(S source, Object previousValue, AffineTransform transform, T target);
  Class getOperableType();
}
