package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.value.ValueModel;

import app.undo.Transaction2;

/**
 * Buffered like {@link UBValueModel}; the commit writes the subject through the transaction, so it
 * can be undone.
 */
public class UBUValueModel extends UBValueModel {

    public UBUValueModel(ValueModel subject, ValueModel commitTrigger, Transaction2 transaction) {
        // The undoable model sits beneath the buffer, so only committed values pass through the
        // transaction.
        super(new UUValueModel(subject, transaction), commitTrigger);
    }
}
