/*
 * Presents several value models as one. getValue returns the shared value when all children agree,
 * or BindingValues.UNDEFINED_VALUE when any differs, and caches that until a child reports a
 * change. setValue writes the same value to every child.
 */
package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import rus.sketchpad.helpers.IoUtils;

public class ConvertingValueModel extends ValueConverter {

    protected final com.jgoodies.binding.value.ValueModel[] models;
    private transient Object cachedValue = null;
    private boolean valueCached = false;

    public ConvertingValueModel(List list) {
        models = (com.jgoodies.binding.value.ValueModel[])list.toArray(new com.jgoodies.binding.value.ValueModel[list.size()]);
        invalidateOnChange();
    }

    public ConvertingValueModel(com.jgoodies.binding.value.ValueModel... models) {
        this.models = models.clone();
        invalidateOnChange();
    }

    /**
     * One listener is shared by all children; any change just clears the cache so the next
     * getValue recomputes.
     */
    private void invalidateOnChange() {
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                valueCached = false;
            }
        };
        for (com.jgoodies.binding.value.ValueModel model : models) model.addValueChangeListener(listener);
    }

    /**
     * Children holding 3 and 3 give 3; 3 and 4 give UNDEFINED_VALUE, stopping at the first
     * mismatch. With no children the result is null.
     */
    public Object getValue() {
        if (!valueCached) {
            for (int i = 0; i < models.length; ++i) {
                Object v = models[i].getValue();
                if (0 == i) {
                    cachedValue = v;
                } else {
                    if (!IoUtils.nullSafeEquals(v, cachedValue)) {
                        cachedValue = BindingValues.UNDEFINED_VALUE;
                        break;
                    }
                }
            }
            valueCached = true;
        }
        return cachedValue;
    }

    public void setValue(Object value) {
        // Values that BindingValues.isDefined rejects are dropped, leaving every child unchanged.
        if (!BindingValues.isDefined(value)) return;
        // Read before the writes so the event carries the previous merged value.
        Object oldValue = getValue();

        for (com.jgoodies.binding.value.ValueModel model : models) model.setValue(value);

        cachedValue = value;
        valueCached = true;
        fireChangeEvent(oldValue, value);
    }
}
