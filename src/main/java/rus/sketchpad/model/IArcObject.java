package rus.sketchpad.model;

import app.geometry.curve.ArcCurve;

/**
 * An arc of a circle; parameters map linearly to angles from getAngleStart to getAngleEnd.
 */
public interface IArcObject extends IParametricCurveObject, ArcCurve {

	public Vector2D getCenter();

	public double getRadius();

	public double getAngleStart();

	public double getAngleEnd();

	/**
	 * With the linear mapping, the parameter halfway through the range lies at getAngleStart plus
	 * half of this.
	 */
	public double getAngleExtent();

	/** angle of the point as seen from the center */
	public double toAngle(Vector2D position);

	/** parameter of the given angle */
	public double toParametric(double angle);
}
