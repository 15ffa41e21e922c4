/*
 * Maps every object of a parent BeanResolver to its value of one property, rereading the parent on
 * each call, so [a, b] with "font" gives [a.font, b.font], null values included. A failing read of
 * any object aborts the whole list with a PropertyAccessException naming the property and object
 * count. getObject returns that list too.
 */
package rus.sketchpad.helpers.binding;

import com.jgoodies.binding.beans.PropertyAccessException;

import java.util.ArrayList;
import java.util.List;

public class NestedMultiResolver implements BeanResolver {
    private final BeanResolver parent;
    private final String propertyName;

    public NestedMultiResolver(BeanResolver parent, String propertyName) {
        this.parent = parent;
        this.propertyName = propertyName;
    }

    public List getObjects() {
        List values = parent.getObjects();

        try {
            List resolved = new ArrayList(values.size());
            for (Object object : values) resolved.add(BeanProperties.getProperty(object, propertyName));
            return resolved;
        } catch (Exception e) {
            throw new PropertyAccessException(String.format("Can't read property %s of %d objects.", propertyName, values.size()), e);
        }

    }

    public Object getObject() {
        return getObjects();
    }

    public BeanResolver nested(String propertyName) {
        return new NestedMultiResolver(this, propertyName);
    }
}
