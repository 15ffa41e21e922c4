package rus.sketchpad.helpers.binding;

/**
 * Older name of {@link BeanTarget}: gives the current object, resolved anew on every call.
 */
public interface IObjectResolver extends BeanTarget {

    Object getValue();

    /**
     * No value is cached: every call to getObject() resolves the object again through getValue().
     */
    default Object getObject() {
        return getValue();
    }

    default BeanTarget nested(String name) {
        return new NestedObjectResolver(this, name);
    }
}
