package rus.sketchpad.gui.text.format;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes particular text formatting property.
 *
 */
public final class FormatParameter {
    /**
     * Global name-to-parameter map used by setParameterByName; names must be unique across the
     * program.
     */
    protected static final Map REGISTRY = new HashMap();
    protected final String name;
    protected final Class type;

    /** Creates FormatParameter with given name and type
     * and registers it with a global FormatParameter registry. */
    public FormatParameter(String iName, Class iType) {
        // A second parameter with the same name throws, so parameters are meant to be created
        // once, as static constants.
        if (REGISTRY.containsKey(iName)) {
            throw new IllegalArgumentException("parameter name already registered: "+iName);
        }
        name = iName;
        type = iType;
        REGISTRY.put(iName, this);
    }
    public String name() { return name; }
    public String toString() { return name; }
}
