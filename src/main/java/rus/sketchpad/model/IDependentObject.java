package rus.sketchpad.model;

import java.util.List;

/**
 * Something that depends on parent canvas objects.
 */
public interface IDependentObject {
	/**
	 * Same signature as ICanvasObject.getParents, so one class can implement both.
	 */
	public List getParents();
}
