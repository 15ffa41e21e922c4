/*
 * Inverts the wrapped filter's result for each object it evaluates.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class NotFilter implements Filter {

	private final Filter filter;
	
	public NotFilter(Filter filter) {
		this.filter = filter;
	}

	public boolean evaluate(ICanvasObject object) {	
		return !filter.evaluate(object);
	}

}
