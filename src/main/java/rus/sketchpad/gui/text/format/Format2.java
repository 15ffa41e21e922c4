package rus.sketchpad.gui.text.format;

import java.util.Set;

/**
 * Describes properties of text format.
 * Each property is identified by FormatParameter
 * and value of any type can be associated with it.
 * Concrete uses should create their own FormatParameter instances.
 */
public interface Format2 {
    /** returns parameter value; null if there is no value */
    Object getValue(FormatParameter parameter);
    /** sets parameter value */
    void setValue(FormatParameter parameter, Object value);
    /** clears parameter value */
    void clearValue(FormatParameter parameter);
    /** true when value associated with parameter is not null */
    boolean hasValue(FormatParameter parameter);

    /** gets all set parameters */
    Set getParameters();
    /** copies all parameters of the given Format2 to this Format2 */
    void copyValuesFrom(Format2 parameters);

    /** Removes values from this Format2 which differ from values of given Format2. */
    void keepMatching(Format2 parameters);

    /** Removes all values from this Format2 matching values of given Format2. */
    void removeMatching(Format2 parameters);
}
