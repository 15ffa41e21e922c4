/*
 * A singleton filter that rejects every object; reach it through NONE, because the constructor is
 * private.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class NoneFilter implements Filter {

	public static final NoneFilter NONE = new NoneFilter();
	
	private NoneFilter() {
		super();
	}

	public boolean evaluate(ICanvasObject object) {
		return false;
	}

}
