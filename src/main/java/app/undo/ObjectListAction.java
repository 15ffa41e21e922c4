/*
 * Undo step over a list of objects in one frame: it detaches all of them, then reattaches them in
 * reverse order. Each reference is swapped for the one reattach returns, and the object changes in
 * place so it can be inverted again.
 */
package app.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

// для управления списком
public class ObjectListAction implements UndoAction {
    private List objects;

    public ObjectListAction(List input, IFrame frame) {
        if (input.isEmpty())
            throw new IllegalArgumentException("objects is empty");

        objects = new ArrayList(input.size());
        for (Iterator i = input.iterator(); i.hasNext();)
            objects.add(new ObjectFrameRef((ICanvasObject)i.next(), frame));
        // переворачиваем
        Collections.reverse(objects);
    }

    /**
     * For input [a,b,c] the list holds [c,b,a]. Invert detaches c, b, a, then walks backwards
     * reattaching a, b, c, and returns this object.
     */
    public UndoAction invert() {
        if (objects.isEmpty())
            throw new IllegalArgumentException("objects is empty");

        for (Iterator i = objects.iterator(); i.hasNext();)
            ((ObjectFrameRef)i.next()).detach();

        for (ListIterator iter = objects
                .listIterator(objects.size()); iter.hasPrevious();) {
            // на проходе назад
            ObjectFrameRef current = (ObjectFrameRef)iter.previous();
            // The slot now holds the reference that reattach returned, and the next invert works
            // on that.
            iter.set(current.reattach());
        }

        return this;
    }

    public boolean affects(Object object) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ObjectFrameRef ref = (ObjectFrameRef)i.next();
            if (ref.getObject() == object)
                return true;
        }
        return false;
    }
}
