/*
 * Multi-bean target over an unmodifiable copy of the given list, so later changes to the caller's
 * list are not seen; both getters return that copy.
 */
package rus.sketchpad.helpers.binding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectListTarget implements BeanResolver {
    private final List objects;

    public ObjectListTarget(List objects) {
        this.objects = Collections.unmodifiableList(new ArrayList(objects)); 
    }

    public List getObjects() {
        return objects;
    }

    public Object getObject() {
        return objects;
    }

    public BeanResolver nested(String propertyName) {
        return new NestedMultiResolver(this, propertyName);
    }
}
