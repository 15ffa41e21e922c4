/*
 * A singleton filter that matches only line objects whose line variant equals SEGMENT; any object
 * that is not an ILineObject is rejected.
 */
package filter;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

public class SegmentFilter implements Filter {

	public static final SegmentFilter SEGMENT = new SegmentFilter();
	
	private SegmentFilter() {
	}

	public boolean evaluate(ICanvasObject object) {
		if (object instanceof ILineObject) {
			return ((ILineObject) object).getLineVariant().equals(LineVariant.SEGMENT);			
		} 
		return false;
	}
}
