package rus.sketchpad.view;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.gui.SketchpadCanvas;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.IDependencyTracker;

/**
 * <p>
 * Canvas interface for drawing of the sketchpad model.
 * <p>
 */
public interface IViewCanvas extends IView, IDependencyTracker {
    /**
     * Cursor names accepted by setCursor(String); the view maps each name to a concrete Cursor.
     */
    String DEFAULT_CURSOR = "DEFAULT_CURSOR"; //NON-NLS
    String DRAG_CURSOR = "DRAG_CURSOR"; //NON-NLS
    String SCROLL_CURSOR = "SCROLL_CURSOR"; //NON-NLS
    String ROLLOVER_CURSOR = "ROLLOVER_CURSOR"; //NON-NLS
    String RESIZE_CURSOR = "RESIZE_CURSOR"; //NON-NLS

    /**
     * Values that tell whether highlighted objects are shown or hidden.
     */
    Object HIGHLIGHT_SHOW = "show"; //NON-NLS
    Object HIGHLIGHT_HIDE = "hide"; //NON-NLS

    /**
     * Attaches the view to the drawing canvas
     *
     * @param canvas the canvas to attach to
     */
    void attach(SketchpadCanvas canvas);

    /**
     * Detaches current space from it's canvas.
     *
     * @return canvas detached
     */
    SketchpadCanvas detach();

    /**
     * Asynchronously repaints the drawing.
     */
    void queueRepaint();

    /**
     * Asynchronously repaints the specified object.
     *
     * @param object the object to repaint
     */
    void queueRepaint(ICanvasObject object);

    /**
     * Sets current cursor to specified
     *
     * @param cursor constant defining one of the predefined cursors. New cursor
     *               types can be added later
     * @see #setCursor(Cursor)
     */
    void setCursor(final String cursor);

    /**
     * Sets current cursor to specified
     *
     * @param cursor new cursor
     * @see #setCursor(String)
     */
    void setCursor(final Cursor cursor);

    /**
     * Sets and repaints current rollover object
     *
     * @param object rollover canvas object to set.
     */
    void setRolloverObject(final ICanvasObject object);

    /**
     * Clears rolloverObject object from objects list.
     */
    void clearRollover();

    /**
     * Adds to the rollover set without clearing it, unlike setRolloverObject.
     */
    void addRolloverObject(final ICanvasObject object);

    void addHighlightedObject(final ICanvasObject object);

    void removeHighlightedObject(final ICanvasObject object);

    /**
     * Clears hightlighted objects list.
     */
    void clearHighlighted();

    /**
     * Clears trace objects list.
     */
    void clearTrace();

    /**
     * Stores last highlighted objects as a tracers
     */
    void storeTrace();

    // Highlighting stuff
    void showHighlighted(boolean show);

    /**
     * Rectangle in screen coordinates shown as a rubber-band selection until clearSelectionRect is
     * called.
     */
    void setSelectionRect(Rectangle rect);

    void clearSelectionRect();

    /**
     * @param screenPos specifies position, that should be seen in the view.
     *                  Please not change this point inside this routine.
     */
    void ensureVisible(final Point screenPos);

    /**
     * Examines position of the object by getting some screen points (most to top
     * and most to down) from the coordinate processor and the makes it visible
     *
     * @param object the canvas object whose visibility must be ensured.
     * @see #ensureVisible(Point)
     */
    void ensureVisible(final ICanvasObject object);

    /**
     * Position is in screen coordinates of the view component.
     */
    void showToolTip(final Point position, final String text);

    void hideToolTip();

    /**
     * Returns center of view inside scroll pane. Chaging value will affect
     * nothing.
     */
    Point2D getViewportCenter();

    boolean isTraceExist();

    /**
     * Part of the drawing currently visible in the viewport.
     */
    Rectangle2D getVisibleRectangle();
}
