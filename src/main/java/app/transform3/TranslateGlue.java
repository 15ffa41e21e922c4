package app.transform3;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IMovableGlue;

/**
 * Special grouping interface for all translation transformations
 */
@TypeDescription(description = "/rus/sketchpad/model/impl/geom/transformations/ITranslateGlue.xml")
public interface TranslateGlue extends IMovableGlue {
	//NO methods
}
