package rus.sketchpad.view;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Collection;

import javax.swing.JComponent;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

/**
 * Sketchpad view interface.
 * <p>
 * Know how to paint model, gives access to view's components and obtaining
 * mouse events. <p>
 */
public interface IView {
    /**
     * Synchronously paints the model on the specified graphics.
     *
     * @param g graphics to paint on
     */
    void paint(Graphics g);

    /**
     * Ratio used by the coordinate processor between logical and screen lengths.
     */
    double getScale();

    void setScale(double scale);

    /**
     * Returns the <em>coordinate processor</em> for the current view.
     *
     * @return the <em>coordinate processor</em>
     * @see #getSpace(Point)
     * @see #getSpace(ICanvasObject)
     */
    ISpace getSpace();

    /**
     * Coordinate processor to use for the given object, which may differ from the view-wide one
     * when the object lies inside a nested space.
     */
    ISpace getSpace(final ICanvasObject object);

    /**
     * Returns the <em>coordinate processor</em> for the current view or for
     * patch if screen point was specified
     *
     * @param pos mouse position to define <em>virtual coordinates</em>
     * @return the <em>coordinate processor</em>
     * @see #getSpace()
     * @see #getSpace(ICanvasObject)
     */
    ISpace getSpace(Point pos);

    /**
     * Scrolls the view for mouse delta.
     *
     * @param deltaScreen the delta vector
     */
    void scroll(Point deltaScreen);

    /**
     * Scrolls so that the given screen point ends up in the middle of the visible area.
     */
    void scrollToCenter(Point2D screenPoint);

    /**
     * Returns current view component.
     *
     * @return current view component
     */
    JComponent getComponent();

    /**
     * Current mouse cursor
     *
     * @see IViewCanvas#DEFAULT_CURSOR
     * @see IViewCanvas#DRAG_CURSOR
     * @see IViewCanvas#SCROLL_CURSOR
     * @see IViewCanvas#RESIZE_CURSOR
     * @see IViewCanvas#ROLLOVER_CURSOR
     */
    Cursor getCursor();

    /**
     * Examines supplied coordinates and returns corresponding frame if any.
     *
     * @param mousePos the point form which to search the frame
     */
    IFrame getFrame(Point mousePos);

    /**
     * Returns collection to query rollovered objects.
     */
    Collection getRollovered();

    /**
     * Returns collection to query all highlighted objects.
     */
    Collection getHighlighted();

    /**
     * Defines whether highlighted objects should be drawn or not.
     */
    boolean isShowHighlighted();
}
