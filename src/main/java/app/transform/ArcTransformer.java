/*
 * Maps a circular arc through an affine transform by moving only three points (the center and both
 * end points) and rebuilding center, radius and end angles from their images. apply writes the
 * result into an existing arc or circle object. compute returns a new CircularArc and can start
 * from an earlier computed curve instead of the source.
 */
package app.transform;

import java.awt.geom.AffineTransform;

import circle.ArcObject;
import circle.CircleObject;

import app.geometry.curve.ArcCurve;
import app.geometry.curve.CircularArc;

import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.model.IArcObject;
import rus.sketchpad.model.Vector2D;

public class ArcTransformer  implements ObjectTransformer<IArcObject, IArcObject> {

  public void apply(IArcObject source, AffineTransform transform, IArcObject target) {
    Vector2D center = source.getCenter();
    Vector2D startPoint = source.toCoordinate(0.0);
    Vector2D endPoint = source.toCoordinate(1.0);
    // Packs center, start and end as three x/y pairs so that one transform call maps all of them
    // in place.
    double [] dst = new double[3*2];
    dst[0] = center.x;
    dst[1] = center.y;
    dst[2] = startPoint.x;
    dst[3] = startPoint.y;
    dst[4] = endPoint.x;
    dst[5] = endPoint.y;


    transform.transform(dst, 0, dst, 0, 3);
    center = new Vector2D(dst[0], dst[1]);
    startPoint = new Vector2D(dst[2], dst[3]);
    endPoint = new Vector2D(dst[4], dst[5]);
    // The radius is the distance from the mapped center to the mapped start point; e.g. center
    // (0,0) and start (1,0) under a scale of 2 map to (0,0) and (2,0), giving radius 2.
    double radius = center.distance(startPoint);

    // Any target that is not an ArcObject is cast to CircleObject, which takes only center and
    // radius, so no angles are set for it.
    if (target instanceof ArcObject) {
      ArcObject arc = (ArcObject)target;
      arc.setCenter(center);
      arc.setRadius(radius);
      double startAngle = GeometryHelper.normalizeAngle(startPoint.diff(center).phi());
      double endAngle = GeometryHelper.normalizeAngle(endPoint.diff(center).phi());
      // A negative determinant means the transform mirrors the plane and reverses the turning
      // direction, so the end angles are swapped to keep the same piece of circle between start
      // and end.
      if (transform.getDeterminant() > 0) {
        arc.setAngleStart(startAngle);
        arc.setAngleEnd(endAngle);
      } else {
        arc.setAngleStart(endAngle);
        arc.setAngleEnd(startAngle);
      }
    } else {
      CircleObject circle = (CircleObject)target;
      circle.setCenter(center);
      circle.setRadius(radius);
    }

  }

  public Object compute(IArcObject source, Object prevValue, AffineTransform transform, IArcObject target) {
    // A previous value, when given, is an ArcCurve from an earlier step and replaces the source as
    // input, so successive transforms build on each other.
    ArcCurve arc = prevValue != null ? (ArcCurve)prevValue : source;
    Vector2D center = arc.getCenter();
    Vector2D startPoint = arc.toCoordinate(0.0);
    Vector2D endPoint = arc.toCoordinate(1.0);
    double [] dst = new double[3*2];
    dst[0] = center.x;
    dst[1] = center.y;
    dst[2] = startPoint.x;
    dst[3] = startPoint.y;
    dst[4] = endPoint.x;
    dst[5] = endPoint.y;


    transform.transform(dst, 0, dst, 0, 3);
    center = new Vector2D(dst[0], dst[1]);
    startPoint = new Vector2D(dst[2], dst[3]);
    endPoint = new Vector2D(dst[4], dst[5]);
    double radius = center.distance(startPoint);


    double startAngle = GeometryHelper.normalizeAngle(startPoint.diff(center).phi());
    double endAngle = GeometryHelper.normalizeAngle(endPoint.diff(center).phi());
    if (transform.getDeterminant() > 0) 
      return new CircularArc(center, radius, startAngle, endAngle);
     else
      return new CircularArc(center, radius, endAngle, startAngle);
    
  }

  /**
   * TransformedObjectGlue uses this as the required type of its source parent.
   */
  public Class getOperableType() {
    return IArcObject.class;
  }
}
