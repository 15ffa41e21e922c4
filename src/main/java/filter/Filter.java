/*
 * A predicate over canvas objects, implemented by the filters here and consulted by the hit
 * visitors.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public interface Filter {

	boolean evaluate(ICanvasObject object);
	
}
