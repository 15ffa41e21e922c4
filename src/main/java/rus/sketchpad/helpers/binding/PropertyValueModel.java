/*
 * Reads and writes one property of the target's object via BeanProperties, converting reflection
 * failures to PropertyAccessException. After the first successful read, getValue returns the
 * cached value without asking the resolver again; only setValue refreshes it, so a changed target
 * object is not noticed.
 */
package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.beans.PropertyAccessException;

import java.lang.reflect.InvocationTargetException;

public final class PropertyValueModel extends ValueConverter {

    private final BeanTarget resolver;
    private final String     propertyName;
    private transient Object cachedValue = null;
    private boolean          valueCached = false;

    public static com.jgoodies.binding.value.ValueModel create(BeanTarget resolver, String propertyName) {
        // Only single-object targets are accepted; multi-bean lists are handled by building one
        // model per bean.
        if (resolver instanceof BeanResolver) throw new IllegalArgumentException("PropertyValueModels can't be created for multiresolvers.");

        return new PropertyValueModel(resolver, propertyName);
    }

    private PropertyValueModel(BeanTarget resolver, String propertyName) {
        this.resolver = resolver;
        this.propertyName = propertyName;
    }

    public Object getValue() {
        if (!valueCached) {
            Object bean = getBean();
            try {
                cachedValue = BeanProperties.getProperty(bean, propertyName);
                valueCached = true;
            } catch (InvocationTargetException e) {
                throw new PropertyAccessException("Can't get '" + propertyName + "' on bean " + bean, e);
            } catch (IllegalAccessException e) {
                throw new PropertyAccessException("Can't get '" + propertyName + "' on bean " + bean, e);
            } catch (NoSuchMethodException e) {
                throw new PropertyAccessException("The property '" + propertyName + "' is not readable.", e);
            }
        }
        return cachedValue;
    }

    private Object getBean() {
        Object bean = resolver.getObject();
        // Fails early with the resolver in the message instead of inside the reflective call.
        if (null == bean) throw new NullPointerException("Get object == null :" + resolver);
        return bean;
    }

    public void setValue(Object newValue) {
        Object bean = getBean();
        try {
            // save for change notification
            Object oldValue = getValue();
            // If the setter fails the cache keeps the old value and no event fires.
            BeanProperties.setProperty(bean, propertyName, newValue);
            cachedValue = newValue;
            valueCached = true;
            fireChangeEvent(oldValue, newValue);
        } catch (InvocationTargetException e) {
            throw new PropertyAccessException("Can't set '" + propertyName + "' on bean " + bean, e);
        } catch (IllegalAccessException e) {
            throw new PropertyAccessException("Can't set '" + propertyName + "' on bean " + bean, e);
        } catch (NoSuchMethodException e) {
            throw new PropertyAccessException("The property '" + propertyName + "' of the '" + bean + "' is not writeable.", e);
        }
    }

    public String toString() {
        return "PropertyValueModel: [" + resolver + "]:[" + propertyName + "]";
    }
}
