/*
 * A shared property set that is always empty: reads find nothing, and writing any name throws.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.Collections;
import java.util.Set;

/**
 * Properties of something that has none; it stays empty (put and set refuse).
 */
public final class EmptyProperties implements SequenceProperties {

    public static final EmptyProperties INSTANCE = new EmptyProperties();

    private EmptyProperties() {
    }

    public Object get(String name) {
        return null;
    }

    public void put(String name, Object value) {
        throw new UnsupportedOperationException("Empty properties are read-only");
    }

    public boolean contains(String name) {
        return false;
    }

    public Set names() {
        return Collections.EMPTY_SET;
    }

    /**
     * Setting from another set succeeds only when that set has no names, because copying nothing
     * leaves this one still empty; any other set throws.
     */
    public void set(Properties other) {
        if (!other.names().isEmpty()) {
            throw new UnsupportedOperationException("Empty properties are read-only");
        }
    }

    public String toString() {
        return "{}";
    }
}
