package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Forwards subject changes to the model's listeners only while buffering is off.
 */
class SubjectValueListener implements PropertyChangeListener {

    final BufferedValueModel model;

    SubjectValueListener(BufferedValueModel model) {
        this.model = model;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (model.isBuffering()) {
            // We ignore changes in the subject that occurred
            // while we were buffering.
        } else {
            // The event is re-fired with this model as its source.
            model.fireChangeEvent(e.getOldValue(), e.getNewValue());
        }
    }

}
