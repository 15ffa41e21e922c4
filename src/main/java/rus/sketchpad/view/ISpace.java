package rus.sketchpad.view;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;

/**
 * <i>Coordinate processor</i>: translates between logical coordinates (Y grows upward) and screen
 * coordinates (Y grows downward) of a view, and tells its listeners when that mapping changes.
 *
 * @see IView
 */
public interface ISpace {
    /**
     * Visible part of the space in its own logical coordinates.
     */
    Rectangle2D getFrame();

    /**
     * The space this one is nested in, or null for a root space.
     */
    ISpace getParent();

    /**
     * Logical Y grows up and screen Y grows down, so a larger logical y gives a smaller screen y.
     */
    Point2D toScreen(Vector2D point);

    /**
     * The same mapping as toScreen(Vector2D), with the coordinates given separately.
     */
    Point2D toScreen(double x, double y);

    /**
     * Logical rectangle (y is its bottom) to the screen rectangle (y is its top).
     */
    Rectangle2D toScreen(Rectangle2D rectangle);

    ScreenSize toScreen(ScreenSize size);

    double scaleToScreen(double length);

    ScreenSize scaleToScreen(double width, double height);

    Vector2D toLogical(Point2D screen);

    Vector2D toLogical(double screenX, double screenY);

    ScreenSize toLogical(Dimension2D size);

    /**
     * Inverse of toScreen(Rectangle2D). The given y is the screen top, and the returned y is the
     * logical bottom.
     */
    Rectangle2D toLogical(Rectangle2D screen);

    /**
     * Screen delta to a logical delta: no origin offset, Y sign flipped.
     */
    Vector2D vectorToLogical(double screenDX, double screenDY);

    double scaleToLogical(double length);

    ScreenSize scaleToLogical(double width, double height);

    /**
     * Transform that maps logical coordinates of this space to screen coordinates.
     */
    AffineTransform toTransform();

    void addChangeListener(ISpaceListener listener);

    void removeChangeListener(ISpaceListener listener);

    /**
     * Creates a space nested in this one that shows the given part of this space.
     *
     * @param parentFrame the part of this space the child occupies
     * @param origin      point of this space that becomes the child's origin
     * @param scale       child units per unit of this space
     */
    ISpace createChild(Rectangle2D parentFrame, Vector2D origin, double scale);
}
