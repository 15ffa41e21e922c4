/*
 * A straight curve given by a settable origin and tangent, with a LineVariant that tells a full
 * line, a ray and a segment apart.
 */
package rus.sketchpad.model;

import app.geometry.curve.TangentCurve;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

/**
 * A line, ray or segment: origin + t * tangent.
 */
public interface ILineObject extends IParametricCurveObject, TangentCurve, ISmartable {

	public Vector2D tangent();

	public Vector2D getOrigin();

	public void setTangent(Vector2D tangent);

	public void setOrigin(Vector2D origin);

	public LineVariant getLineVariant();
}
