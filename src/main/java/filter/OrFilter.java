/*
 * Matches an object when any wrapped filter matches, stopping at the first success; with no
 * filters it matches nothing.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class OrFilter implements Filter {

	private final Filter[] filters;

	public OrFilter(Filter ... filters) {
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
