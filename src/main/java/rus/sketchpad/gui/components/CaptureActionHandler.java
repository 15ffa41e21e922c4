package rus.sketchpad.gui.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The capture button of an ObjectChooserField2: pressed starts picking on the canvas, released
 * ends it.
 */
class CaptureActionHandler implements ActionListener {

    private final ObjectChooserField2 field;

    CaptureActionHandler(ObjectChooserField2 field) {
        this.field = field;
    }

    public void actionPerformed(ActionEvent e) {
        // Releasing happens only while this field's callback holds the gatherer, so another
        // input's capture is left alone.
        if (field.captureFocusModel.isSelected()) {
            field.startCapture();
        } else if (field.isGathererCaptured(field.callback)) {
            field.releaseGathererCapture(field.callback);
        }
    }
}
