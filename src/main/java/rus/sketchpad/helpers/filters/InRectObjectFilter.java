/*
 * Accepts canvas objects that are valid and whose controller reports an intersection with a
 * rectangle, judged against the sheet and view canvas captured at construction.
 */
package rus.sketchpad.helpers.filters;

import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.IViewCanvas;

public class InRectObjectFilter implements IBooleanObjectFilter {
    private static final Log LOG = LogFactory.getLog(InRectObjectFilter.class);

    private final ISheet sheet;
    private final IViewCanvas canvas;
    private final Rectangle rect;

    public InRectObjectFilter(final ISheet sheet, final IViewCanvas canvas, final Rectangle r) {
        this.sheet = sheet;
        this.canvas = canvas;
        this.rect = r;
    }

    public boolean evaluate(ICanvasObject o) {
        boolean rc = false;
        // Invalid objects are rejected without asking their controller, so rc stays false for
        // them.
        if (o.isValid()) {
            rc = o.getController().intersects(this.sheet, this.canvas, this.rect);
        }
        return rc;
    }

}
