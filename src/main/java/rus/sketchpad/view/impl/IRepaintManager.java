package rus.sketchpad.view.impl;

import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.IDependencyTracker;

/**
 * Collects repaint requests for a canvas and hands them to the Swing component it is attached to;
 * requests made while detached are ignored by both implementations.
 */
public interface IRepaintManager extends IDependencyTracker {
    /**
     * Attaches to component, that render's manager's changes
     */
    public void attach(JComponent component);

    /**
     * Queries full repaint
     */
    public void queueFullRepaint();

    /**
     * Marks only the given area for repainting; an implementation may widen it to a full repaint.
     */
    public void queueRepaint(Rectangle2D rect);

    /**
     * detaches manager from any component
     */
    public void detach();

    /**
     * Marks an object whose appearance changed; its old and new areas are repainted.
     */
    public void addDirtyObject(ICanvasObject object);

    /**
     * Should be called after repaint operation is complete
     */
    public void afterRepaint();
}
