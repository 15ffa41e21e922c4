package rus.sketchpad.model;

import java.awt.geom.Point2D;

import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.styles.FrameStyle;

/**
 * Type of magnetnning a grid
 */
public enum SnapType {
    /**
     * Snapping is disabled here, so snapPoint, snapX, snapY and snapToGrid return their input and
     * chooseSnap is never reached.
     */
    NONE(false, true) {},
    /**
     * This snapper snaps the point only if the grid point is closer than 3 pixels to the original point
     */
    EASY(true, true) {
        @SuppressWarnings({"ConstantConditions"})
        @Override
        protected Vector2D chooseSnap(Vector2D point, Vector2D snap, IFrameObject object) {

            final ISpace space = object.getSpace();
            Point2D pixelGridCoord = space.toScreen(snap);
            Point2D pixelPoint = space.toScreen(point);

            // The distance is measured in screen pixels, so how strong the snap feels stays the
            // same at any zoom; at 3 pixels or more the original point is kept.
            return pixelGridCoord.distance(pixelPoint) < 3 ? snap : point;
        }
    },
    /**
     * This snapper always snaps to the nearest grid point
     */
    HARD(true, false) {
        @Override
        protected Vector2D chooseSnap(Vector2D p, Vector2D snap, IFrameObject obj) {
            // Every grid-enabled call lands on the nearest secondary grid node, whatever its
            // distance.
            return snap;
        }
    },;

    public final boolean isSmartPointSnap() {
        return smartPointSnapEnabled;
    }

    private final boolean snapEnabled;
    private final boolean smartPointSnapEnabled;

    SnapType(boolean snapEnabled, boolean smartPointSnapEnabled) {
        this.snapEnabled = snapEnabled;
        this.smartPointSnapEnabled = smartPointSnapEnabled;
    }

    public final boolean isSnap() {
        return snapEnabled;
    }

    public final Point2D snapPoint(Point2D p, IFrameObject obj) {
        // Returning early keeps NONE from reaching chooseSnap, which would throw.
        if (!snapEnabled) return p;

        final ISpace space = obj.getSpace();
        final Vector2D logicPoint = space.toLogical(p);
        return space.toScreen(snapToGrid(logicPoint, obj));
    }

    public final double snapX(double x, IFrameObject obj) {
        if (!snapEnabled) return x;

        final ISpace space = obj.getSpace();
        // Only the X result is used, so the Y of 0 is a placeholder that still has to be a finite
        // number.
        final Vector2D logicPoint = space.toLogical(new Point2D.Double(x, 0));
        return space.toScreen(snapToGrid(logicPoint, obj)).getX();
    }

    public final double snapY(double y, IFrameObject obj) {
        if (!snapEnabled) return y;

        final ISpace space = obj.getSpace();
        final Vector2D logicPoint = space.toLogical(new Point2D.Double(0, y));
        return space.toScreen(snapToGrid(logicPoint, obj)).getY();
    }

    public final Vector2D snapToGrid(Vector2D p, IFrameObject obj) {
        if (snapEnabled) {
            FrameStyle style = (FrameStyle) obj.getStyle();
            double dx = style.getSecondaryGridX();
            double dy = style.getSecondaryGridY();

            // This rounds to the nearest multiple of the grid step, e.g. x=7.4 with dx=5 gives
            // round(1.48)=1, so 5; a zero step would make the quotient NaN or infinite.
            double x = Math.round(p.x / dx) * dx;
            double y = Math.round(p.y / dy) * dy;

            return chooseSnap(p, new Vector2D(x, y), obj);
        } else {
            return p;
        }
    }

    /**
     * Choose which type of snapping to use
     *
     * @param logicP     original point, before snapping
     * @param logicSnapP possibly snapped point
     * @param obj        frame object, basis for snapping
     * @return the point to snap into
     */
    protected Vector2D chooseSnap(Vector2D logicP, Vector2D logicSnapP, IFrameObject obj) {
        // Every constant with snapping enabled must override this; only NONE relies on never
        // calling it.
        throw new UnsupportedOperationException("Not implemented: should be overwritten");
    }

    /**
     * Returns inverted when flag is <b>true</b>
     */
    public SnapType toggle(boolean invert) {
        // Toggling maps NONE to HARD and both EASY and HARD to NONE, so EASY is never restored by
        // a double toggle.
        if (invert) {
            if (this == NONE) {
                return HARD;
            }
            return NONE;

        }
        return this;

    }
}
