/*
 * Accepts only line objects whose line variant is SEGMENT; non-line objects and every other line
 * variant are rejected.
 */
package rus.sketchpad.helpers.filters;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.impl.geom.lines.LineVariant;

public class LineSegmentObjectFilter implements IBooleanObjectFilter {
    public boolean evaluate(ICanvasObject o) {
        if (o instanceof ILineObject) {
            ILineObject li = (ILineObject) o;
            return li.getLineVariant().equals(LineVariant.SEGMENT);
        }
        return false;
    }

}
