/*
 * Undoes one value change on a bean property, through Commons BeanUtils PropertyUtils, or on a
 * JGoodies ValueModel. The constructor used decides which one, and the other stays null. invert
 * swaps the current value with the held one, so one object serves as both undo and redo.
 */
package app.undo;

import org.apache.commons.beanutils.PropertyUtils;

import com.jgoodies.binding.value.ValueModel;

/**
 * Sets a bean property (a plain, nested "a.b" or mapped "a(key)" name) or the value of a value
 * model; invert sets the held value and keeps the one it replaced for the next invert.
 */
public class PropertyChange implements UndoAction {
    private final Object bean;
    private final String property;
    private final ValueModel model;
    /**
     * This is the value the next invert writes.
     */
    private Object value;

    public PropertyChange(Object bean, String property, Object value) {
        if (bean == null)
            throw new NullPointerException("bean can't be null");
        this.bean = bean;
        this.property = property;
        this.model = null;
        this.value = value;
    }

    public PropertyChange(ValueModel model, Object value) {
        if (model == null)
            throw new NullPointerException("model can't be null");
        this.bean = null;
        this.property = null;
        this.model = model;
        this.value = value;
    }

    /**
     * Trace: the property is 5 and the held value is 7. invert writes 7 and keeps 5; the next
     * invert writes 5 and keeps 7.
     */
    public UndoAction invert() {
        final Object old = get();
        set(value);
        value = old;
        return this;
    }

    private Object get() {
        if (model != null)
            return model.getValue();
        // BeanUtils reflection errors are rethrown unchecked, naming the property and the bean.
        try {
            return PropertyUtils.getProperty(bean, property);
        } catch (Exception e) {
            throw new RuntimeException("Can't read property '" + property + "' of " + bean, e);
        }
    }

    private void set(Object newValue) {
        if (model != null) {
            model.setValue(newValue);
            return;
        }
        try {
            PropertyUtils.setProperty(bean, property, newValue);
        } catch (Exception e) {
            throw new RuntimeException("Can't set property '" + property + "' of " + bean + " to " + newValue, e);
        }
    }

    /**
     * Matching is by identity, against the bean or the model, never by equals.
     */
    public boolean affects(Object object) {
        return object != null && (object == bean || object == model);
    }

    @Override
    public String toString() {
        return "PropertyChange(" + (model != null ? model : bean + "." + property) + "=" + value + ")";
    }
}
