/*
 * Loads stored macro objects. The factory is registered for three type names, and load picks the
 * class from the node's type attribute and hands the node to that class's constructor.
 */
package rus.sketchpad.helpers.macro;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.impl.AbstractObjectFactory;

public class MacroLoader extends AbstractObjectFactory {
    private static final Log log = LogFactory.getLog(MacroLoader.class);

    /**
     * Filled once in the static block, before the constructor passes it to the superclass.
     */
    private static final Set TYPES = new HashSet(5);

    static {
        TYPES.add("macro");
        TYPES.add("macro-group");
        TYPES.add("macro-argument");
    }

    public MacroLoader() {
        super(TYPES);
    }

    public Object load(StorageReadNode object) throws StorageException {
        String type = object.getAttribute("type");
        if ("macro".equals(type))
            return new Macro(object);
        if ("macro-group".equals(type))
            return new MacroGroup(object);
        if ("macro-argument".equals(type))
            return new MacroArgument(object);
        // Any type outside the three, null included, is rejected with a StorageException.
        throw new StorageException("Can't store object of type '" + type + "'");
    }
}
