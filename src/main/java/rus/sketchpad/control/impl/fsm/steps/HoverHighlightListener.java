/*
 * Highlights one canvas object while the pointer is over the component this listener is added to,
 * such as a popup menu item. Leaving that component clears every highlight on the canvas, not only
 * the highlight for this object.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ViewCanvas;

/**
 * Object hover highlighter for context menus.
 */
public class HoverHighlightListener extends MouseAdapter {
    private final ViewCanvas canvas;
    private final ICanvasObject hoveredObject;

    public HoverHighlightListener(final ViewCanvas canvas,
                                  final ICanvasObject hoveredObject) {
        this.canvas = canvas;
        this.hoveredObject = hoveredObject;
    }

    public void mouseEntered(final MouseEvent e) {
        canvas.highlight(hoveredObject);
    }

    public void mouseExited(final MouseEvent e) {
        canvas.clearHighlight();
    }
}
