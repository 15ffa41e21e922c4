/*
 * A singleton filter that matches objects that are IValueObject instances and report that they
 * have a value.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IValueObject;

public class ValueFilter implements Filter {

	
	
	public static final ValueFilter INSTANCE = new ValueFilter();
	
	private ValueFilter() {
	}

	public boolean evaluate(ICanvasObject object) {
		return (object instanceof IValueObject && ((IValueObject) object).hasValue());
	}

}
