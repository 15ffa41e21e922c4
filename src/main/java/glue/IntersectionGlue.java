/*
 * Member-less IGlue extension, implemented by CurveLineIntersectionGlue.
 */
package glue;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;

public interface IntersectionGlue<T extends ICanvasObject> extends IGlue<T> {
}
