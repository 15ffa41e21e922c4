/*
 * Type for movable glues that drive a homothety, described to the GUI by the annotated resource.
 */
package app.transform3;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IMovableGlue;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/transformations/IHomothetyGlue.xml")
public interface HomothetyGlue<T extends ICanvasObject> extends IMovableGlue<T> {

}
