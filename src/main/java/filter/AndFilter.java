/*
 * Matches an object only when every wrapped filter matches, stopping at the first one that fails;
 * with no filters it matches everything.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class AndFilter implements Filter {

	private final Filter[] filters;

	public AndFilter(Filter ... filters) {
		this.filters = filters;
	}

	public boolean evaluate(ICanvasObject object) {
		for (Filter filter : filters) {
			if (!filter.evaluate(object)) {
				return false;
			}
		}
		return true;
	}
	
}
