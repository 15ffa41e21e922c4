/*
 * Supplies every composite conversion between logical and screen coordinates (points, rectangles,
 * sizes, deltas and an AffineTransform) on top of six per-axis primitives that subclasses
 * implement. Screen y grows downward while logical y grows upward, so the rectangle and delta
 * conversions swap or negate the vertical part. Subclasses fire change notifications through the
 * shared listener list, and createChild builds a NestedSpace whose conversions chain through this
 * space.
 */
package rus.sketchpad.view;

import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import rus.sketchpad.helpers.SpaceListenersList;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.model.Vector2D;

public abstract class AbstractSpace implements ISpace {
    /**
     * Holds ISpaceListener registrations; subclasses fire moved, resized and transformation events
     * through it.
     */
    protected final SpaceListenersList listeners = new SpaceListenersList(5);

    public Point2D toScreen(Vector2D point) {
        return new Point2D.Double(toScreenX(point.x), toScreenY(point.y));
    }

    public Point2D toScreen(double x, double y) {
        return new Point2D.Double(toScreenX(x), toScreenY(y));
    }

    public Rectangle2D toScreen(Rectangle2D rectangle) {
        double x = toScreenX(rectangle.getX());
        double y = toScreenY(rectangle.getY());
        double width = scaleToScreen(rectangle.getWidth());
        double height = scaleToScreen(rectangle.getHeight());

        // A logical rectangle's y is its lowest edge, which lands at the bottom on screen, so the
        // top is y - height; with a Space of frame (0,0,100,100) at scale 1, logical (0,0,10,5)
        // becomes screen (0,95,10,5).
        return new Rectangle2D.Double(x, y - height, width, height);
    }

    public ScreenSize toScreen(ScreenSize size) {
        return new ScreenSize(scaleToScreen(size.width), scaleToScreen(size.height));
    }

    public ScreenSize scaleToScreen(double width, double height) {
        return new ScreenSize(scaleToScreen(width), scaleToScreen(height));
    }

    public Vector2D toLogical(Point2D screen) {
        return new Vector2D(toLogicalX(screen.getX()), toLogicalY(screen.getY()));
    }

    public Vector2D toLogical(double screenX, double screenY) {
        return new Vector2D(toLogicalX(screenX), toLogicalY(screenY));
    }

    public ScreenSize toLogical(Dimension2D size) {
        return new ScreenSize(scaleToLogical(size.getWidth()), scaleToLogical(size.getHeight()));
    }

    public ScreenSize scaleToLogical(double width, double height) {
        return new ScreenSize(scaleToLogical(width), scaleToLogical(height));
    }

    /**
     * Logical to screen as an affine transform, from where the origin and the unit points land.
     */
    public AffineTransform toTransform() {
        // Each axis is taken as linear: the origin gives the translation and the unit points give
        // the per-axis factors, so a flipped y yields a negative m11; for that Space at scale 2
        // this is scale (2, -2) with translation (0, 200).
        double x0 = toScreenX(0), y0 = toScreenY(0);
        return new AffineTransform(toScreenX(1) - x0, 0, 0, toScreenY(1) - y0, x0, y0);
    }

    public Rectangle2D toLogical(Rectangle2D screen) {
        double x = toLogicalX(screen.getX());
        // The screen bottom edge (maxY) corresponds to the lowest logical edge, inverting the
        // rectangle mapping above.
        double y = toLogicalY(screen.getMaxY());
        double width = scaleToLogical(screen.getWidth());
        double height = scaleToLogical(screen.getHeight());

        return new Rectangle2D.Double(x, y, width, height);
    }

    public Vector2D vectorToLogical(double screenDX, double screenDY) {
        // A delta gets no offset, only length scaling; the vertical part is negated because moving
        // down on screen means decreasing logical y.
        return new Vector2D(scaleToLogical(screenDX), -scaleToLogical(screenDY));
    }

    public abstract double scaleToScreen(double value);

    protected abstract double toScreenX(double x);

    protected abstract double toScreenY(double y);

    public abstract double scaleToLogical(double value);

    protected abstract double toLogicalX(double x);

    protected abstract double toLogicalY(double y);

    public void addChangeListener(ISpaceListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ISpaceListener listener) {
        listeners.remove(listener);
    }

    public ISpace createChild(Rectangle2D parentFrame, Vector2D origin, double scale) {
        return new NestedSpace(this, parentFrame, origin, scale);
    }
}
