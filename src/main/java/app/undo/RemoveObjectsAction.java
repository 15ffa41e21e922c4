/*
 * Removes objects from their frames as an undo step and then becomes a CreateObjectsAction that
 * restores them.
 */
package app.undo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;

public class RemoveObjectsAction implements UndoAction {
    private List objects;

    public RemoveObjectsAction(ICanvasObject object) {
        // The frame is read from the object's owner, so the object must belong to a frame or
        // FrameObjectRef throws NullPointerException.
        objects = Collections.singletonList(new FrameObjectRef(object));
    }

    public RemoveObjectsAction(Collection input) {
        if (input.isEmpty())
            throw new IllegalArgumentException("objects is empty");

        objects = new ArrayList(input.size());
        for (Iterator i = input.iterator(); i.hasNext();)
            objects.add(new FrameObjectRef((ICanvasObject)i.next()));
    }

    /**
     * Keeps the given list of FrameObjectRef entries without copying it. Inside this package, a
     * List argument selects this constructor over the Collection one, so its elements must already
     * be refs.
     */
    RemoveObjectsAction(List input) {
        this.objects = input;
    }

    /**
     * Removes in list order, then reverses so recreation re-adds the last removed object first;
     * CreateObjectsAction copies the list and throws if it is empty.
     */
    public UndoAction invert() {
        for (Iterator i = objects.iterator(); i.hasNext();)
            ((FrameObjectRef)i.next()).remove();
        Collections.reverse(objects);
        return new CreateObjectsAction(objects);
    }

    public boolean affects(Object object) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            FrameObjectRef ref = (FrameObjectRef)i.next();
            if (ref.getObject() == object)
                return true;
        }
        return false;
    }

}
