package rus.sketchpad.model;

/**
 * Hears the changes of the objects of a frame. A frame fires the frame* methods; they hand on to
 * the child* names, which hand on to the frameObject* names, so a listener overrides whichever
 * set it uses. In each method the first argument is the object, the second the frame.
 */
public interface IFrameListener {

	/**
	 * Default chain: frameAdded calls childAdded, which calls frameObjectAdded. A listener that
	 * overrides one level without calling the default cuts off the levels below it for that event.
	 */
	public default void frameAdded(ICanvasObject object, IFrameObject frame) {
		childAdded(object, frame);
	}

	public default void frameRemoved(ICanvasObject object, IFrameObject frame) {
		childRemoved(object, frame);
	}

	/**
	 * A property change is handed on as a uid change, with the old and new values taken as the
	 * uids.
	 */
	public default void framePropertyChanged(ICanvasObject object, IFrameObject frame, String oldValue, String newValue) {
		childUidChanged(object, frame, oldValue, newValue);
	}

	public default void frameChanged(ICanvasObject object, IFrameObject frame) {
		childUpdated(object, frame);
	}

	public default void childAdded(ICanvasObject child, IFrameObject parent) {
		frameObjectAdded(child, parent);
	}

	public default void childRemoved(ICanvasObject child, IFrameObject parent) {
		frameObjectRemoved(child, parent);
	}

	public default void childUidChanged(ICanvasObject object, IFrameObject parent, String oldUid, String newUid) {
		frameObjectUidChanged(object, parent, oldUid, newUid);
	}

	public default void childUpdated(ICanvasObject object, IFrameObject parent) {
		frameObjectChanged(object, parent);
	}

	/**
	 * The frameObject* methods end the chain and do nothing by default.
	 */
	public default void frameObjectAdded(ICanvasObject object, IFrameObject frame) {
	}

	public default void frameObjectRemoved(ICanvasObject object, IFrameObject frame) {
	}

	public default void frameObjectUidChanged(ICanvasObject object, IFrameObject frame, String oldUid, String newUid) {
	}

	public default void frameObjectChanged(ICanvasObject object, IFrameObject frame) {
	}
}
