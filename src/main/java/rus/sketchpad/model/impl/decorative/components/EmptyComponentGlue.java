/*
 * Provides a glue of type "component-glue:empty" that adds no constraint: moving it only shifts
 * its owner, which must be a TextComponent.
 */
package rus.sketchpad.model.impl.decorative.components;

import app.canvas.factory.GlueBase;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;

@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/EmptyComponentGlue.xml")
public class EmptyComponentGlue extends GlueBase {

    public EmptyComponentGlue() {
        super("component-glue:empty");
    }

    public EmptyComponentGlue(StorageReadNode node) throws StorageException {
        super(node, "component-glue:empty");
    }

    /**
     * Shifts the owner by the given location and returns that location unchanged.
     */
    public Vector2D move(Vector2D location) {
        ((TextComponent) getOwner()).shiftLocation(location);
        return location;
    }

}
