/*
 * Passes view-space changes on to a locus glue. Resizing the space or changing its transformation
 * invalidates the controlled locus while autotune is on, and moving the space is ignored.
 */
package rus.sketchpad.model.impl.geom.locus;

import locus.LocusObject;
import rus.sketchpad.view.ISpaceListener;

/**
 * Listens space changes and invalidates the locus when autotune is on
 */
final class AbstractLocusGlueSpaceListener implements ISpaceListener {
    final AbstractLocusGlue glue;

    AbstractLocusGlueSpaceListener(AbstractLocusGlue glue) {
        this.glue = glue;
    }

    public void spaceMoved() {
    }

    public void spaceResized() {
        // autotune is read on every event, so turning it off stops the invalidation without
        // detaching the listener.
        if (glue.autotune) {
            ((LocusObject) glue.getControlledObject()).invalidate();
        }
    }

    public void transformationChanged() {
        if (glue.autotune) {
            ((LocusObject) glue.getControlledObject()).invalidate();
        }
    }
}
