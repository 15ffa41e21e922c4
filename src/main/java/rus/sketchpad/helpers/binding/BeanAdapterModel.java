/*
 * Binds a single bean through JGoodies PropertyAdapter with change observation turned on. Each
 * getValueModel call wraps the object the target yields at that moment, and nested models go
 * through objectResolver.nested, so the nested bean is looked up when a value model is requested.
 */
package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.beans.PropertyAdapter;

public class BeanAdapterModel extends AbstractBeanModel {
    private final boolean observeChanges;

    public BeanAdapterModel(Object bean) {
        super(new ObjectBinding(bean));
        observeChanges = true;
    }

    private BeanAdapterModel(BeanTarget objectResolver) {
        super(objectResolver);
        observeChanges = true;
    }

    public com.jgoodies.binding.value.ValueModel getValueModel(String propertyName) {
        return new PropertyAdapter(objectResolver.getObject(), propertyName, observeChanges);
    }

    public BeanModel getNestedModel(String propertyName) {
        return new BeanAdapterModel(objectResolver.nested(propertyName));
    }


}
