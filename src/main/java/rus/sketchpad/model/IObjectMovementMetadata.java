package rus.sketchpad.model;

import java.util.List;

/**
 * Tells how an object moves together with its parents.
 */
public interface IObjectMovementMetadata {

	/**
	 * Whether the object can take the shift by itself, without moving its parents.
	 */
	public boolean canMoveByOwn(ICanvasObject object, Vector2D shift);

	/** parents that move when the object is moved */
	public List getMovementParents(ICanvasObject object);

	/** @return the object's shift from its own shift and the shifts of its movement parents */
	public Vector2D spread(ICanvasObject object, Vector2D shift, Vector2D[] parentShifts);
}
