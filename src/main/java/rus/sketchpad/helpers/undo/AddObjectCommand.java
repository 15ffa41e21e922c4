/*
 * An undoable command that puts canvas objects into their frames. apply adds each object in list
 * order, reverses the list in place, and returns a RemoveObjectCommand over that same list. Undo
 * therefore removes the objects last-added-first. isDirty reports whether a given object is one
 * this command handles; merging is not supported.
 */
package rus.sketchpad.helpers.undo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

public class AddObjectCommand implements IUndoableCommand
{
    private static final Log log = LogFactory.getLog(AddObjectCommand.class);

    /**
     * apply reverses this list in place and passes it to RemoveObjectCommand, which keeps it
     * without copying, so the two commands share one list.
     */
    private List /*ObjectFrame*/ frames;

//------------------------------------------------------------------------------
    public AddObjectCommand(IFrame owner, ICanvasObject object)
    {
        // Reversing a one-element list changes nothing, so an immutable singleton list is fine
        // here.
        this.frames = Collections.singletonList(new ObjectFrame(owner, object));
    }

    public AddObjectCommand(IFrame owner, List /*ICanvasObject*/ objects)
    {
        // An empty list is rejected before any frame is built.
        if (objects.isEmpty()) {
            throw new IllegalArgumentException("objects is empty");
        }

        this.frames = new ArrayList(objects.size());
        for(Iterator iterator = objects.iterator(); iterator.hasNext(); ) {
            ICanvasObject object = (ICanvasObject) iterator.next();
            this.frames.add(new ObjectFrame(owner, object));
        }
    }

    AddObjectCommand(List /*ObjectFrame*/ frames)
    {
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("objects is empty");
        }

        // Copies the list, so reversing it in apply never changes the caller's list, such as one
        // held by a RemoveObjectCommand.
        this.frames = new ArrayList(frames);
    }

//------------------------------------------------------------------------------
    public IUndoableCommand apply()
    {
        for(Iterator iterator = frames.iterator(); iterator.hasNext(); ) {
            ObjectFrame frame = (ObjectFrame) iterator.next();
            frame.add();
        }
        // The reversal sets the undo order. For example, if A, B and C are added in that order,
        // the returned command removes C, then B, then A.
        Collections.reverse(frames);

        if (frames.isEmpty()) {
            throw new IllegalArgumentException("objects is empty");
        }

        return new RemoveObjectCommand(frames);
    }

    public boolean isDirty(Object object)
    {
        for(Iterator iterator = frames.iterator(); iterator.hasNext(); ) {
            ObjectFrame frame = (ObjectFrame) iterator.next();
            if (frame.getObject() == object) {
                return true;
            }
        }
        return false;
    }

    public boolean canMerge(IUndoableCommand target)
    {
        return false;
    }

    public IUndoableCommand merge(IUndoableCommand target)
    {
        throw new UnsupportedOperationException("Not implemented");
    }
}
