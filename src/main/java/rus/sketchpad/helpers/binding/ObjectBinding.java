/*
 * Fixed-bean target: getObject always returns the bean given at construction, and nested reads
 * properties through a NestedResolver over it.
 */
package rus.sketchpad.helpers.binding;

public final class ObjectBinding implements BeanTarget {
    private final Object bean;

    public ObjectBinding(Object bean) {
        this.bean = bean;
    }

    public Object getObject() {
        return bean;
    }

    public BeanTarget nested(String propertyName) {
        return new NestedResolver(this, propertyName);
    }

    public String toString() {
        return "BeanResolver:[" + bean + "]";
    }
}
