package filter;

import rus.sketchpad.model.ICanvasObject;

/**
 * Matches any object that is an instance of the type given in the
 * constructor.
 */
public class ExactTypeFilter implements Filter {

	private final Class type;

	/**
	 * @param type
	 *            - matches all types extending this
	 */
	public ExactTypeFilter(Class type) {
		this.type = type;
	}

	public boolean evaluate(ICanvasObject object) {
		return type.isInstance(object);
	}

	public String toString() {
		return "TypeObjectFilter " + type;
	}
	
}
