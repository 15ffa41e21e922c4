package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.value.AbstractValueModel;

import rus.sketchpad.helpers.IoUtils;

/**
 * Base of the value models here that tell their listeners of each value change.
 */
public abstract class BaseValueModel extends AbstractValueModel {

    /**
     * Subclasses report every change through this one method, passing the value before and after.
     */
    protected void fireChangeEvent(Object oldValue, Object newValue) {
        fireValueChange(oldValue, newValue);
    }

    static public boolean nullSafeEquals(Object o1, Object o2) {
        return IoUtils.nullSafeEquals(o1, o2);
    }
}
