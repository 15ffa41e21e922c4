package rus.sketchpad.model;

import java.beans.PropertyVetoException;

/**
 * Hears the state changes of a canvas object.
 */
public interface IObjectStateListener {

	public void objectChanged(ICanvasObject object, InvalidationFlags flags);

	public void objectUidChanged(ICanvasObject object, String oldUid, String newUid);

	/** may veto the change */
	public void objectUidChanging(ICanvasObject object, String oldUid, String newUid) throws PropertyVetoException;

	/**
	 * Called when the parents of the object change.
	 */
	public void hierarchyChanged(ICanvasObject object);

	/** a parent of object was replaced: oldParent by newParent */
	public default void hierarchyChanged(ICanvasObject object, ICanvasObject oldParent, ICanvasObject newParent) {
		// Listeners that need the replaced parents override this form; by default it falls back to
		// the one-argument form.
		hierarchyChanged(object);
	}
}
