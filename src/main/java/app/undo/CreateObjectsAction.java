/*
 * Puts objects back into their frames as an undo step and then becomes a RemoveObjectsAction that
 * deletes them again.
 */
package app.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

public class CreateObjectsAction implements UndoAction {
    /**
     * Holds FrameObjectRef entries, each keeping the frame its object is re-added to.
     */
    private List objects;

    public CreateObjectsAction(IFrame frame, ICanvasObject object) {
        objects = Collections.singletonList(new FrameObjectRef(frame, object));
    }

    public CreateObjectsAction(IFrame frame, List
            input) {
        if (input.isEmpty())
            throw new IllegalArgumentException("objects is empty");

        objects = new ArrayList(input.size());
        for (Iterator i = input.iterator(); i.hasNext();)
            objects.add(new FrameObjectRef(frame, (ICanvasObject)i.next()));
    }

    /**
     * Copies a list whose elements are already FrameObjectRef entries, which is what
     * RemoveObjectsAction.invert passes.
     */
    CreateObjectsAction(List input) {
        if (input.isEmpty())
            throw new IllegalArgumentException("objects is empty");

        objects = new ArrayList(input);
    }

    /**
     * Adds every object back in list order, then reverses the list so the returned removal works
     * in the opposite order; the removal shares this same list.
     */
    public UndoAction invert() {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ((FrameObjectRef)i.next()).addToFrame();
        }
        Collections.reverse(objects);

        if (objects.isEmpty())
            throw new IllegalArgumentException("objects is empty");

        return new RemoveObjectsAction(objects);
    }

    public boolean affects(Object object) {
        // Matches objects by identity, not by equals.
        for (Iterator i = objects.iterator(); i.hasNext();)
            if (((FrameObjectRef)i.next()).getObject() == object)
                return true;
        return false;
    }
}
