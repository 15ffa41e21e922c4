package rus.sketchpad.global;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrameObject;

public interface IFrameListener {
  /**
   * Invoked after added object to frame
   * @param newObj - object that added
   * @param frame - frame that changed
   */
  void objectAdded(final ICanvasObject newObj, final IFrameObject frame);

  /**
   * Invoked after removed object from frame
   * @param removedObj - object that removed
   * @param frame - frame that changed
   */
  void objectRemoved(final ICanvasObject removedObj, final IFrameObject frame);

  /**
   * Invoked when an object's uid changes within the context frame. Both the previous and the new
   * uid are given.
   */
  void objectUidChanged(final ICanvasObject obj, final IFrameObject context, final String oldUid, final String newUid);

  /**
   * Invoked after added, remove or change of object 
   * @param obj - changed object
   * @param context - frame that changed
   */
  void objectChanged(final ICanvasObject obj, final IFrameObject context);
}
