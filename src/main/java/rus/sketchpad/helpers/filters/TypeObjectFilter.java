/*
 * Accepts objects that are instances of the class given at construction, subclasses and
 * implementing classes included; a null object is rejected because isInstance returns false.
 */
package rus.sketchpad.helpers.filters;

import rus.sketchpad.model.ICanvasObject;

/**
 * IBooleanObjectFilter by type (including subtypes)
 */

public class TypeObjectFilter implements IBooleanObjectFilter {

    private final Class type;

    public TypeObjectFilter(Class type) {
        super();
        this.type = type;
    }

    public boolean evaluate(final ICanvasObject o) {
        return type.isInstance(o);
    }

    @Override
    public String toString() {
        return "TypeObjectFilter " + type;
        
    }
    
}
