package rus.sketchpad.model;

/**
 * A glue that can move its owner directly.
 */
public interface IMovableGlue<T extends ICanvasObject> extends IGlue<T> {
	/** @return the shift actually done */
	public Vector2D move(Vector2D delta);
}
