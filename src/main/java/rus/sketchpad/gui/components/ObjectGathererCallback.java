package rus.sketchpad.gui.components;

import java.awt.event.KeyEvent;

import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.model.ICanvasObject;

/**
 * Receives the gatherer's events for an ObjectChooserField2: a gathered object becomes the
 * selection and ends the capture; the border and toggle button show whether the capture runs.
 */
class ObjectGathererCallback implements EditorListener {

    private final ObjectChooserField2 field;

    ObjectGathererCallback(ObjectChooserField2 field) {
        this.field = field;
    }

    public void dispatchEvent(KeyEvent ke) {
        // Escape ends the capture, and is consumed so no other handler acts on it too.
        if (ke.getID() == KeyEvent.KEY_PRESSED && ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
            field.releaseGathererCapture(this);
            ke.consume();
        }
    }

    public void objectGathered(ICanvasObject co) {
        // A null object clears the selection and ends the capture; an object the filter rejects
        // leaves both the selection and the capture as they are.
        if (null == co || field.getObjectFilter().evaluate(co)) {
            field.setSelectedObject(co);
            field.releaseGathererCapture(this);
        }
    }

    public void objectMissed() {
        // the selection stays; the capture goes on until an object is hit or the button released
    }

    public void focusCaptured() {
        field.label.setBorder(ObjectChooserField2.THICK_BORDER);
        // The toggle button follows the capture state; it is only set when it differs.
        if (!field.captureFocusModel.isSelected())
            field.captureFocusModel.setSelected(true);
    }

    public void focusReleased() {
        field.label.setBorder(ObjectChooserField2.THIN_BORDER);
        // Cleared only when it is still pressed, mirroring focusCaptured.
        if (field.captureFocusModel.isSelected())
            field.captureFocusModel.setSelected(false);
    }
}
