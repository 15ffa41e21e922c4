/*
 * Commits the model's buffered value into its subject whenever the buffering flag's new value is
 * Boolean.FALSE.
 */
package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class BufferingStateListener implements PropertyChangeListener {
    final BufferedValueModel model;

    BufferingStateListener(BufferedValueModel model) {
        this.model = model;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (Boolean.FALSE.equals(e.getNewValue())) {
            // Buffering changes from ON to OFF
            model.commitBuffer();
        }
    }
}
