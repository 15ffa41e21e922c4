/*
 * Read-only view of an angle mark: its center, start, end and extent, the arc and filling radii
 * used to draw it, and conversion between positions and a parameter along the mark.
 */
package rus.sketchpad.model;

/**
 * An angle mark at a center, from start to end angle.
 */
public interface IAngleObject extends IGeomObject, ILabelable {

	public Vector2D getCenter();

	public double getStart();

	public double getEnd();

	public double getExtent();

	public boolean isFilled();

	public boolean isSimple();

	public int getArcsCount();

	public double getArcsStep();

	public double getInnerRadius();

	public double getFillingInnerRadius();

	public double getFillingOuterRadius();

	public double toParametric(Vector2D position);

	public Vector2D toCoordinate(double parametric, double distance);
}
