/*
 * Maps a filled polygon through an affine transform, keeping two views of it in step: the vertex
 * list, mapped point by point, and the area. apply sets both on the target. compute returns only
 * the transformed Area, starting from a previous Area when given.
 */
package app.transform;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.polygon.FilledPolygon;

import rus.sketchpad.model.IFilledPolygonObject;
import rus.sketchpad.model.Vector2D;

public class FilledPolygonTransformer implements ObjectTransformer<IFilledPolygonObject, FilledPolygon> {
  public void apply(IFilledPolygonObject source, AffineTransform transform, FilledPolygon target) {
    List lst = source.getPoints();
    List result = new ArrayList();
    // One buffer is reused for each vertex, and a fresh Vector2D is made per point so the result
    // entries do not share storage.
    double [] points = new double[2];
    for (Iterator i = lst.iterator(); i.hasNext();) {
      Vector2D v = (Vector2D)i.next();
      points[0]= v.x;
      points[1] = v.y;
      transform.transform(points, 0, points, 0, 1);
      v = new Vector2D(points[0], points[1]);
      result.add(v);
    }
    target.setPoints(result);
    // The area is mapped on its own rather than rebuilt from the mapped vertex list.
    target.setArea(source.area().createTransformedArea(transform));
  }

  public Object compute(IFilledPolygonObject source, Object previousValue, AffineTransform transform, FilledPolygon target) {
    Area sourceArea = previousValue != null ? (Area)previousValue : source.area();
    return sourceArea.createTransformedArea(transform);
  }

  public Class getOperableType() {
    return IFilledPolygonObject.class;
  }
}
