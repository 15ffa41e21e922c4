package rus.sketchpad.gui.dialogs;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * Modal dialog that asks for one value: the subclass sets the return value before it closes
 * (null means cancelled).
 */
public abstract class AbstractInputDialog extends AbstractCallbackDialog {

    private Object returnValue;

    protected AbstractInputDialog(Frame owner, String title) {
        super(owner);
        setTitle(title);
    }

    protected AbstractInputDialog(Dialog owner, String title) {
        super(owner);
        setTitle(title);
    }

    public Object getReturnValue() {
        return returnValue;
    }

    protected void setReturnValue(Object value) {
        this.returnValue = value;
    }

    /** Shows the dialog and returns the chosen value (the dialog is modal). */
    public Object showDialog() {
        // Cleared first, so closing without a choice returns null.
        returnValue = null;
        // Blocks until the dialog closes, because it is modal.
        setVisible(true);
        return returnValue;
    }
}
