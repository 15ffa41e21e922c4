/*
 * Pairs a canvas object with its owning frame, so undo commands can add it back to or remove it
 * from exactly that frame.
 */
package rus.sketchpad.helpers.undo;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

class ObjectFrame
{
    private final IFrame owner;
    private final ICanvasObject object;

    public ObjectFrame(ICanvasObject object)
    {
        // The owner is read from the object itself, and an object with no owner is rejected. The
        // two-argument constructor does not check its owner.
        owner = object.getOwner();

        if (owner == null) {
            throw new NullPointerException("Owner can't be null");
        }

        this.object = object;
    }

    public ObjectFrame(IFrame owner, ICanvasObject object)
    {
        this.owner = owner;
        this.object = object;
    }

    public IFrame getOwner()
    {
        return owner;
    }

    public ICanvasObject getObject()
    {
        return object;
    }

    public void add()
    {
        owner.addObject(object);
    }

    public void remove()
    {
        owner.removeObject(object);
    }
}
