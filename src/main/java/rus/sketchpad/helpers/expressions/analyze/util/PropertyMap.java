/*
 * Stores properties in a HashMap keyed by name; null values are accepted, so a null from get can
 * mean a missing name or one set to null, and contains tells them apart.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Modifiable properties kept in a hash map.
 */
public class PropertyMap implements Properties {

    private final Map map = new HashMap();

    public Object get(String name) {
        return map.get(name);
    }

    public void put(String name, Object value) {
        map.put(name, value);
    }

    public boolean contains(String name) {
        return map.containsKey(name);
    }

    /**
     * A read-only view of the live keys: later puts show in it, but it cannot remove them.
     */
    public Set names() {
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Entries are copied over the existing ones: same names are overwritten, others kept, nothing
     * cleared first.
     */
    public void set(Properties other) {
        for (Iterator i = other.names().iterator(); i.hasNext();) {
            final String name = (String) i.next();
            map.put(name, other.get(name));
        }
    }

    public String toString() {
        return map.toString();
    }
}
