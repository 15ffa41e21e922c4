package rus.sketchpad.global;

import rus.sketchpad.model.ICanvasObject;

/**
 * Told of each object that the selection gains or loses.
 */
public interface IDetailedSelectionListener {

   /**
    * Called once for each object added.
    */
   void objectSelected(ICanvasObject object);

   /**
    * Called once for each object removed.
    */
   void objectUnselected(ICanvasObject object);
}
