package app.undo;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

/**
 * An object and the frame it is to be moved into: detach takes it out of its current owner,
 * reattach puts it into the frame and returns the reference that moves it back.
 */
class ObjectFrameRef {
    private final ICanvasObject object;
    private final IFrame frame;
    private IFrame previous;

    public ObjectFrameRef(ICanvasObject object, IFrame frame) {
        this.object = object;
        this.frame = frame;
    }

    public ICanvasObject getObject() {
        return object;
    }

    public void detach() {
        // The old owner is recorded before the removal, so reattach can return a reference that
        // moves the object back.
        previous = object.getOwner();
        try {
            if (previous != null)
                previous.removeObject(object);
        } catch (Exception e) {
            throw new IllegalStateException("Can't detach " + object + " from " + previous, e);
        }
    }

    public ObjectFrameRef reattach() {
        try {
            // Call detach first. Without it the returned reference has a null frame, and moving
            // back does nothing.
            if (frame != null)
                frame.addObject(object);
        } catch (Exception e) {
            throw new IllegalStateException("Can't attach " + object + " to " + frame, e);
        }
        return new ObjectFrameRef(object, previous);
    }

    @Override
    public String toString() {
        return object + "->" + frame;
    }
}
