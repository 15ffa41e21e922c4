package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

/**
 * Buffers the writes to the subject until the commit trigger fires: TRUE writes the buffered
 * value to the subject, FALSE drops it (the JGoodies trigger-channel convention, as
 * {@link com.jgoodies.binding.value.Trigger} sets it).
 */
public class UBValueModel extends AbstractValueModel {

    private final com.jgoodies.binding.value.BufferedValueModel buffer;

    private final PropertyChangeListener forwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // The true argument compares old and new by identity, so a new value that is equal to
            // the old one is still announced.
            fireValueChange(evt.getOldValue(), evt.getNewValue(), true);
        }
    };

    public UBValueModel(ValueModel subject, ValueModel commitTrigger) {
        buffer = new com.jgoodies.binding.value.BufferedValueModel(subject, commitTrigger);
        // The listener is kept in a field so that release() can remove this same instance.
        buffer.addValueChangeListener(forwarder);
    }

    public Object getValue() {
        return buffer.getValue();
    }

    /**
     * The value stays in the buffer until the trigger commits or drops it.
     */
    public void setValue(Object newValue) {
        buffer.setValue(newValue);
    }

    public boolean isBuffering() {
        return buffer.isBuffering();
    }

    public ValueModel getSubject() {
        return buffer.getSubject();
    }

    /**
     * Stops listening to the subject and the trigger.
     */
    public void release() {
        // The listener is removed first, so nothing is forwarded once the model is released.
        buffer.removeValueChangeListener(forwarder);
        buffer.release();
    }
}
