package rus.sketchpad.model;

/**
 * A glue that names its owner: name() is a resource key.
 */
public interface INamedGlue<T extends ICanvasObject> extends IGlue<T> {
	/**
	 * A resource key for the owner's name, not the displayed text.
	 */
	public String name();
}
