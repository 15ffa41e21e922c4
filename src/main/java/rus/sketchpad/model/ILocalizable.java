package rus.sketchpad.model;

/**
 * An object placed at one point of its space.
 */
public interface ILocalizable {
	/**
	 * The point where the object is placed, in its space's coordinates.
	 */
	public Vector2D getOrigin();
}
