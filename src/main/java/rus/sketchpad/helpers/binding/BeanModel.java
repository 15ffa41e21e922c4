package rus.sketchpad.helpers.binding;

/**
 * Contract for models giving a ValueModel per property, property types and models for nested
 * properties.
 */
public interface BeanModel {
    com.jgoodies.binding.value.ValueModel getValueModel(String property);

    Class getPropertyType(String property);

    BeanModel getNestedModel(String propertyName);

    Class getBeanType();
    
    Object getBean();
}
