/*
 * Adds movement metadata to AbstractGlue2. The constructors only forward to the superclass, moving
 * by its own is decided by isMovable alone, and the movement parents are the glue's whole parent
 * list.
 */
package app.canvas.factory;

import java.util.List;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IObjectMovementMetadata;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

public abstract class MovableCanvasObject<T extends ICanvasObject> extends AbstractGlue2<T>
		implements IObjectMovementMetadata {
	protected MovableCanvasObject(String tag, boolean dependOnParents) {
		super(tag, dependOnParents);
	}

	protected MovableCanvasObject(String mObjectGlueAnalyticsAttributesTag) {
		super(mObjectGlueAnalyticsAttributesTag);
	}

	protected MovableCanvasObject(StorageReadNode reader, String tag) throws StorageException {
		super(reader, tag);
	}

	protected MovableCanvasObject(StorageReadNode reader, String tag, boolean dependOnParents) throws StorageException {
		super(reader, tag, dependOnParents);
	}

	public boolean canMoveByOwn(ICanvasObject parent, Vector2D delta) {
		// The parent and delta are not consulted.
		return isMovable();
	}

	public List getMovementParents(ICanvasObject parent) {
		return this.getParents();
	}

	public Vector2D spread(ICanvasObject parent, Vector2D delta, Vector2D[] childDeltas) {
		// Writes the same delta into every slot of the caller's array, in place, and returns
		// Vector2D.ZERO whatever the input; an empty array only returns ZERO.
		for (int i = 0; i < childDeltas.length; ++i)
			childDeltas[i] = delta;
		return Vector2D.ZERO;
	}
}
