/*
 * Reads one property of the parent target's current object on every getObject call, so it follows
 * changes to the parent; nested chains a further level. Any failure is rethrown as a
 * PropertyAccessException wrapping the cause.
 */
package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.beans.PropertyAccessException;

/**
 * Resolves member object
 *
 */
public final class NestedResolver implements BeanTarget {

    private final BeanTarget parentResolver;
    private final String     propertyName;

    public NestedResolver(BeanTarget parentResolver, String propertyName) {
        this.parentResolver = parentResolver;
        this.propertyName = propertyName;
    }

    public Object getObject() {
        try {
            return BeanProperties.getProperty(parentResolver.getObject(), propertyName);
        } catch (Exception e) {
            // The message calls parentResolver.getObject() again to name the bean.
            throw new PropertyAccessException("Can't get property '" + propertyName + "' of bean '" + parentResolver.getObject() + "'", e);
        }
    }

    public BeanTarget nested(String propertyName) {
        return new NestedResolver(this, propertyName);
    }

    public String toString() {
        return "NestedResolver: [" + parentResolver + "]:[" + propertyName + "]";
    }

}
