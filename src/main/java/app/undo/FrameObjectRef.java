/*
 * Pairs a canvas object with a frame so that undo actions can later add the object to that frame
 * or remove it.
 */
package app.undo;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;

class FrameObjectRef {
    private final IFrame frame;
    private final ICanvasObject object;

    public FrameObjectRef(ICanvasObject object) {
        // The owner is read once here, so later owner changes on the object do not change which
        // frame remove and addToFrame use.
        frame = object.getOwner();
        if (frame == null)
            throw new NullPointerException("Owner can't be null");

        this.object = object;
    }

    public FrameObjectRef(IFrame frame, ICanvasObject object) {
        this.frame = frame;
        this.object = object;
    }

    public ICanvasObject getObject() {
        return object;
    }

    public void addToFrame() {
        frame.addObject(object);
    }

    public void remove() {
        frame.removeObject(object);
    }

    @Override
    public String toString() {
        return object.getUid() + "["+frame+"]";
    }
}
