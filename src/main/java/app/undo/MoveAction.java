/*
 * Moves one canvas object by a stored offset, then flips that offset so the next invert moves the
 * object back.
 */
package app.undo;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.Vector2D;

public final class MoveAction implements UndoAction {
    private final ICanvasObject object;
    private double dx;
    private double dy;

    public MoveAction(ICanvasObject object, double dx, double dy) {
        // This check runs only when assertions are enabled; invert's validity check runs
        // regardless.
        assert object.isDirectlyMovable(): "Object "+ object +" is not DirectlyMovable";
        this.object = object;
        this.dx = dx;
        this.dy = dy;
    }

    public MoveAction(ICanvasObject object, Vector2D offset) {
        this(object, offset.x, offset.y);
    }

    public UndoAction invert() {
        assert object.isDirectlyMovable(): "Object "+ object +" is not DirectlyMovable";

        if (!object.isValid())
            throw new IllegalArgumentException("Object "+ object +" is not valid");

        // The stored offset becomes the negation of what move returns, not of the request. If move
        // returns (3,0) for a request of (5,0), the next invert moves by (-3,0); the same instance
        // serves as both undo and redo.
        Vector2D offset = object.move(new Vector2D(dx, dy));
        dx = -offset.x;
        dy = -offset.y;
        return this;
    }

    public boolean affects(Object objectToCheck) {
        return object == objectToCheck;
    }
}
