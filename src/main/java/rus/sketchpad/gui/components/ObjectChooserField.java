package rus.sketchpad.gui.components;

import rus.sketchpad.model.ICanvasObject;

/**
 * The object chooser of the forms (tag "object-chooser"): an ObjectChooserField2 that also answers
 * to the older getObject/setObject names.
 */
@SuppressWarnings("serial")
public class ObjectChooserField extends ObjectChooserField2 {

    public ObjectChooserField() {
        super();
    }

    public ICanvasObject getObject() {
        return getSelectedObject();
    }

    public void setObject(ICanvasObject value) {
        setSelectedObject(value);
    }
}
