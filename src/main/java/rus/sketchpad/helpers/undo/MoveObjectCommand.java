/*
 * Moves a canvas object that can be moved directly. apply passes (x, y) to move and stores the
 * negated vector that move returns, so the same instance serves as its own inverse. For example,
 * if move returns (5,-3), the next apply passes (-5,3).
 */
package rus.sketchpad.helpers.undo;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;

public final class MoveObjectCommand implements IUndoableCommand
{
    private final ICanvasObject object;
    private double x;
    private double y;

    public MoveObjectCommand(ICanvasObject object, double x, double y)
    {
        // Checked again in apply, since the object's state may change between construction and
        // apply.
        if (!object.isDirectlyMovable()) {
            throw new IllegalArgumentException("Object " + object + " is not DirectlyMovable");
        }

        this.object = object;
        this.x = x;
        this.y = y;
    }

    public MoveObjectCommand(ICanvasObject object, Vector2D point)
    {
        this(object, point.x, point.y);
    }

    public IUndoableCommand apply()
    {
        if (!object.isDirectlyMovable()) {
            throw new IllegalArgumentException("Object " + object + " is not DirectlyMovable");
        }

        // An invalid object is rejected before any move is attempted.
        if (!object.isValid()) {
            throw new IllegalArgumentException("Object " + object + " is not valid");
        }

        Vector2D offset = object.move(new Vector2D(x, y));
        // Negating the vector move returned turns this command into its own undo.
        x = -offset.x;
        y = -offset.y;

        return this;
    }

    public boolean isDirty(Object object)
    {
        return this.object == object;
    }

    public boolean canMerge(IUndoableCommand target)
    {
        return false;
    }

    public IUndoableCommand merge(IUndoableCommand target)
    {
        throw new UnsupportedOperationException("Not implemented");
    }
}
