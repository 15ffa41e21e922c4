/*
 * Base for this package's value models; the two-argument fireChangeEvent reports under the "value"
 * property name, and nullSafeEquals delegates to IoUtils. Subclasses here implement getValue and
 * setValue and call fireChangeEvent with the old and new value after each write.
 */
package rus.sketchpad.helpers.binding;

import java.beans.PropertyChangeListener;

import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.PropertyChangeListenerList;

abstract public class ValueConverter implements com.jgoodies.binding.value.ValueModel {

    public static final String PROPERTYNAME_VALUE = "value";
    private final PropertyChangeListenerList listeners = new PropertyChangeListenerList();

    protected void fireChangeEvent(Object oldValue, Object newValue) {
        fireChangeEvent(PROPERTYNAME_VALUE, oldValue, newValue);
    }

    protected void fireChangeEvent(String propName, Object oldValue, Object newValue) {
    }

    public void addValueChangeListener(PropertyChangeListener listener) {
    }

    public void removeValueChangeListener(PropertyChangeListener listener) {
    }

    static public boolean nullSafeEquals(Object o1, Object o2) {
        return IoUtils.nullSafeEquals(o1, o2);
    }
}
