/*
 * IGlue extension whose glues expose the parametric curve they use through getCurve.
 */
package glue;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IParametricCurveObject;

public interface ParametricCurveGlue<T extends ICanvasObject> extends IGlue<T> {
	IParametricCurveObject getCurve();
}
