/*
 * Accepts only canvas objects styled with CurveStyle, so picking is limited to curves.
 */
package rus.sketchpad.control.impl.controllers;

import rus.sketchpad.helpers.filters.IBooleanObjectFilter;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.styles.CurveStyle;

class CurveObjectFilter implements IBooleanObjectFilter {
    public boolean evaluate(ICanvasObject obj) {
        return obj.getStyle() instanceof CurveStyle;
    }
}
