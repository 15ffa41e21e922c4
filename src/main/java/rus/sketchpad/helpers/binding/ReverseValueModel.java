/*
 * Boolean value model showing the negation of the wrapped model in both directions. Listeners are
 * registered on the wrapped model, so events carry its un-negated values. A null or non-Boolean
 * value fails with NullPointerException or ClassCastException.
 */
package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeListener;

public class ReverseValueModel implements com.jgoodies.binding.value.ValueModel {
    private final com.jgoodies.binding.value.ValueModel model;

    public ReverseValueModel(com.jgoodies.binding.value.ValueModel model) {
        this.model = model;
    }

    public Object getValue() {
        return !(Boolean)model.getValue();
    }

    public void setValue(Object newValue) {
        model.setValue(!(Boolean)newValue);
    }

    public void addValueChangeListener(PropertyChangeListener listener) {
        model.addValueChangeListener(listener);
    }

    public void removeValueChangeListener(PropertyChangeListener listener) {
        model.removeValueChangeListener(listener);
    }
}
