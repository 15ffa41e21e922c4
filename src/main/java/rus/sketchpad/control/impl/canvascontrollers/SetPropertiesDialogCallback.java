/*
 * Checks the objects and transaction when constructed, so a bad call fails before any dialog
 * opens. Builds the undo description once: one object is named in the message, several are
 * counted.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.util.Collection;

import app.undo.Transaction2;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.gui.dialogs.DialogCloseListener;

/**
 * Callback for property dialogs which ends the transaction with an undo description when the dialog window is closed.
 *
 * @see rus.sketchpad.control.PropertiesDialogs
 */
public class SetPropertiesDialogCallback implements DialogCloseListener {
    private final Transaction2 transaction;
    private final String description;

    public SetPropertiesDialogCallback(Collection objects, Transaction2 transaction) {
        if (null == objects) {
            throw new IllegalArgumentException("objects can't be null");
        }
        if (objects.isEmpty()) {
            throw new IllegalArgumentException("objects list can't be empty");
        }
        if (null == transaction) {
            throw new IllegalArgumentException("tx can't be null");
        }
        // With three objects, the group message receives the number 3.
        this.description = 1 == objects.size() ?
                ResourceHelper.formatMessage("undo.set-properties.description.single", objects.iterator().next()) :
                ResourceHelper.formatMessage("undo.set-properties.description.group", Integer.valueOf(objects.size()));
        this.transaction = transaction;

    }

    public void closed(AbstractCallbackDialog dialog) {
        // Ends the transaction on every close; this callback keeps no record that it already did
        // so.
        transaction.end(description);
    }
}
