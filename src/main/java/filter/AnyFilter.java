/*
 * Matches an object when at least one wrapped filter matches, stopping at the first success; with
 * no filters it matches nothing.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class AnyFilter implements Filter {

	private final Filter[] filters;

	public AnyFilter(Filter ... filters) {
		this.filters = filters;
	}

	public boolean evaluate(ICanvasObject object) {
		for (Filter filter : filters) {
			if (filter.evaluate(object)) {
				return true;
			}
		}
		return false;
	}
	
}
