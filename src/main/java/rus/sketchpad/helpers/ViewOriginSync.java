package rus.sketchpad.helpers;

import java.awt.geom.Point2D;

import rus.sketchpad.model.Vector2D;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ScaledSpace;

/**
 * Keeps a logical point of a scaled space under the same screen point while the space's scales
 * change: built before the change, it notes the logical point under the screen point; sync() then
 * shifts the space's origin so that point is back under the screen point.
 */
public final class ViewOriginSync {

    private final ScaledSpace space;
    private final Point2D screenPoint;
    private final Vector2D logicalPoint;

    public ViewOriginSync(ScaledSpace space, Point2D screenPoint) {
        this.space = space;
        // The point is cloned so later changes to the caller's point do not move the anchor.
        this.screenPoint = (Point2D) screenPoint.clone();
        // The logical point is taken now, before the scales change.
        this.logicalPoint = space.toLogical(screenPoint);
    }

    public void sync() {
        final ISpace parent = space.getParent();
        // A space without a parent is never shifted.
        if (parent == null)
            return;
        final Point2D current = space.toScreen(logicalPoint);
        // The offset is measured in the parent's logical coordinates, the same coordinates as the
        // parent origin it corrects.
        final Vector2D wanted = parent.toLogical(screenPoint);
        final Vector2D now = parent.toLogical(current);
        final double dx = wanted.x - now.x;
        final double dy = wanted.y - now.y;
        // When the point is already under the screen point, the origin is left untouched.
        if (dx == 0 && dy == 0)
            return;
        final Vector2D origin = space.getParentOrigin();
        space.setParentOrigin(new Vector2D(origin.x + dx, origin.y + dy));
    }
}
