package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.Set;

/**
 * Named properties attached to an analysed function or one of its elements (piece of a piecewise
 * function, sequence of samples).
 */
public interface Properties {

    /**
     * In PropertyMap, null comes back both for a missing name and for one stored as null; contains
     * tells them apart.
     */
    Object get(String name);

    void put(String name, Object value);

    boolean contains(String name);

    Set names();

    /**
     * Copies all properties of <code>other</code> into this one.
     */
    void set(Properties other);

    /**
     * The standard, modifiable property set.
     */
    class Standard extends PropertyMap {
    }
}
