package app.transform3;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;

/**
 * Special grouping interface for all rotation transformations
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/geom/transformations/IRotateGlue.xml")
public interface RotateGlue<T extends ICanvasObject> extends IMovableGlue<T> {
	// NO METHODS
}
