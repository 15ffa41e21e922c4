/*
 * Accepts only canvas objects that are points and whose glue is a CurveGlue, usable wherever a
 * Filter is expected.
 */
package rus.sketchpad.control.impl.objcontrollers;

import filter.Filter;
import glue.CurveGlue;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IPointObject;

public class GluedPointPredicate implements Filter {
    public boolean evaluate(ICanvasObject obj) {
        return obj instanceof IPointObject && obj.getGlue() instanceof CurveGlue;
    }
}
