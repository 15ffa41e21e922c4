/*
 * Accepts an object only when it is an instance of every listed class, for example both a base
 * class and an interface.
 */
package rus.sketchpad.helpers.filters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;

/**
 * IBooleanObjectFilter by types (including subtypes)
 */

public class TypesAndObjectFilter implements IBooleanObjectFilter {
    private static final Log LOG = LogFactory.getLog(TypesAndObjectFilter.class);

    private Class[] types;

    public TypesAndObjectFilter(final Class[] types) {
        this.types = types;
    }

    public boolean evaluate(final ICanvasObject o) {
        // An empty array accepts everything, null included; the first class the object fails ends
        // the loop with false.
        for (int i = 0; i < this.types.length; i++) {
            if (!this.types[i].isInstance(o)) return false;
        }
        return true;
    }

}
