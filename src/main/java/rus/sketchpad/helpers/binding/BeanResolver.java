package rus.sketchpad.helpers.binding;

import java.util.List;

/**
 * A BeanTarget over several beans whose nested resolvers stay multi-bean.
 */
public interface BeanResolver extends BeanTarget {
    List getObjects();
    BeanResolver nested(String propertyName);
}
