package rus.sketchpad.helpers.binding;

import java.util.Set;

/**
 * Older name of {@link BeanModel}, with the names of the bean's simple properties.
 */
public interface IBeanModel extends BeanModel {

    IBeanModel getNestedModel(String propertyName);

    /**
     * The Set is raw, so callers cast each property name themselves.
     */
    Set describeSimpleProperties();
}
