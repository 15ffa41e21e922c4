package rus.sketchpad.model;

import rus.sketchpad.helpers.rasterizing.ParametricCurve;

/**
 * Interface for abstract parametric curve.
 *
 * @see ParametricCurve
 */
public interface IParametricCurveObject extends ParametricCurve, IGeomObject, ILabelable {

	/**
	 * Map value of parameter into point in coordinated space.
	 *
	 * @param t value of parameter
	 *
	 * @return point in coordinate space
	 */
	public Vector2D toCoordinate(double t);


	/**
	 * Maps a point that lies on the curve to a parameter.
	 *
	 * @param q Point that lies on the curve
	 * @return Corresponding parameter
	 */
	public double toParametric(Vector2D q);

	/**
	 * Returns the set of valid parameter values defined by the upper
	 * bound of the range.
	 *
	 * @return range upper bound
	 */
	public double getRangeUpper();

	/**
	 * Returns the set of valid parameter values defined by the lower
	 * bound of the range.
	 *
	 * @return range lower bound
	 */
	public double getRangeLower();

	/**
	 * Tells if the default range allows this parameter value.
	 *
	 * @param p Parameter value
	 *
	 * @return true if the parameter value is a valid value
	 */
	public boolean isParameterValid(double p);

	/**
	 * @param t parameter
	 *
	 * @return tangent vector at the point with the given parameter
	 */
	public Vector2D tangent(double t);


	/**
	 * Tells if the point lies on the curve; the point given to toParametric is expected to pass
	 * this test.
	 */
	public boolean contains(Vector2D p);

	/**
	 *
	 * @return true if parameter continues to change as point
	 *         moves over curve infinitely, false otherwise
	 */
	public boolean doesParameterWrap();


}
