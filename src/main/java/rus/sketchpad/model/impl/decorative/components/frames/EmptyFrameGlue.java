/*
 * A glue with no parents that only moves its frame. It depends on nothing, passes no movement on
 * and never substitutes. move shifts the controlled FrameObject's location by the full vector.
 */
package rus.sketchpad.model.impl.decorative.components.frames;

import java.util.Collections;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.AbstractGlue;
import rus.sketchpad.storage.StorageReadNode;

public class EmptyFrameGlue extends AbstractGlue implements IMovableGlue {

    public EmptyFrameGlue() {
        super(FrameFactory.EMPTY_GLUE_TYPE_ID);
    }

    public EmptyFrameGlue(StorageReadNode node) {
        super(node, FrameFactory.EMPTY_GLUE_TYPE_ID);
    }


    public List getParents() {
        return Collections.EMPTY_LIST;
    }

    /**
     * Always throws, because no index is valid for an empty parent list.
     */
    public Class getParentType(int index) {
        throw new IllegalArgumentException("There is no parents!");
    }

    public void validate() {
        //nothing to do
    }

    public boolean isDepends(ICanvasObject obj) {
        return false;
    }

    public boolean isParentsValid() {
        return true;
    }

    public Vector2D transferMovement(ICanvasObject obj, Vector2D movement) {
        return Vector2D.ZERO;
    }

    public boolean substitute(ICanvasObject object, ICanvasObject newInstance) {
        return false;
    }

    /**
     * Assumes the controlled object is a FrameObject. Returns the shift unchanged, since all of it
     * is applied to the frame.
     */
    public Vector2D move(Vector2D shift) {
        FrameObject fr = (FrameObject) getControlledObject();
        fr.setLocation(fr.getLocation().translate(shift));
        return shift;
    }
}
