package filter;

import rus.sketchpad.model.ICanvasObject;

/**
 * Matches objects whose glue is an instance of the given type.
 */
public class TypeFilter implements Filter {

	private final Class type;

	public TypeFilter(Class type) {
		this.type = type;
	}

	public boolean evaluate(ICanvasObject object) {
		return (type.isInstance(object.getGlue()));
	}

}
