/*
 * A singleton filter that accepts every object; reach it through INSTANCE, because the constructor
 * is private.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;

public class TrueFilter implements Filter {

	public static final TrueFilter INSTANCE = new TrueFilter();
	
	private TrueFilter() {		
	}

	public boolean evaluate(ICanvasObject object) {
		return true;
	}

}
