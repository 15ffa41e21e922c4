package rus.sketchpad.view.impl;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import rus.sketchpad.model.ICanvasObject;

/**
 * Collects what needs repainting on a canvas component (objects, areas, everything) and repaints
 * it later on the event thread.
 */
public interface ObjectRepaintState {
    void attach(JComponent canvas);

    void detach();

    boolean isAttached();

    /**
     * For changes whose old screen area is unknown.
     */
    void addFullCanvasDirty();

    /**
     * @param dirty screen rectangle
     */
    void addDirtyArea(Rectangle2D dirty);

    /**
     * SheetCanvas retries later when this throws IllegalStateException during a repaint.
     */
    void addDirtyObject(ICanvasObject object);

    /**
     * Called by the canvas when a paint pass has finished.
     */
    void afterRepaint();
}
