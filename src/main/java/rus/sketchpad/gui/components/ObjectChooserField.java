package rus.sketchpad.gui.components;

import rus.sketchpad.gui.ParameterTarget;
import rus.sketchpad.model.ICanvasObject;

/**
 * The object chooser of the forms (tag "object-chooser"): an ObjectChooserField2 that also answers
 * to the older getObject/setObject names, and takes the page's parameters (objectFilter,
 * namesResolver, objectFormatter) through its setParameter, as the form binding hands them out.
 */
@SuppressWarnings("serial")
public class ObjectChooserField extends ObjectChooserField2 implements ParameterTarget {

    /**
     * Adds no state of its own; the object is held by ObjectChooserField2 as the selected object.
     */
    public ObjectChooserField() {
        super();
    }

    /**
     * Same value as getSelectedObject, under the older property name "object".
     */
    public ICanvasObject getObject() {
        return getSelectedObject();
    }

    /**
     * Same as setSelectedObject, under the older property name.
     */
    public void setObject(ICanvasObject value) {
        setSelectedObject(value);
    }
}
