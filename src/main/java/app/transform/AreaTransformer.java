/*
 * Maps a region through an affine transform with Area.createTransformedArea, which returns a new
 * Area. apply stores that area in the AreaGlue target, and compute returns it, starting from a
 * previous Area when one is given.
 */
package app.transform;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.impl.geom.cag.AreaGlue;

public class AreaTransformer implements ObjectTransformer<IAreaObject, AreaGlue> {
  public void apply(IAreaObject source, AffineTransform transform, AreaGlue target) {
    target.setArea(source.area().createTransformedArea(transform));
  }

  public Object compute(IAreaObject source, Object previousValue, AffineTransform transform, AreaGlue target) {
    Area sourceArea = previousValue != null ? (Area)previousValue : source.area();
    return sourceArea.createTransformedArea(transform);
  }

  public Class getOperableType() {
    return IAreaObject.class;
  }
}
