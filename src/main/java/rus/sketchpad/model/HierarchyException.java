package rus.sketchpad.model;

/**
 * Thrown when an object can't be removed or moved because of its place in the hierarchy.
 */
public class HierarchyException extends RuntimeException {
	/**
	 * Unchecked, although IFrame still declares it on addObject and removeObject.
	 */
	public HierarchyException(String message) {
		super(message);
	}
}
