/*
 * Accepts an object that is an instance of at least one listed class, and lets callers ask whether
 * a class was listed exactly.
 */
package rus.sketchpad.helpers.filters;

import java.util.Collection;

import rus.sketchpad.model.ICanvasObject;

@SuppressWarnings(value = { "unchecked" })
public class TypesOrObjectFilter implements IBooleanObjectFilter {

    private final Class[] types;

    public TypesOrObjectFilter(final Collection types) {
        // The collection must hold only Class objects, otherwise toArray throws
        // ArrayStoreException.
        this.types = (Class[]) types.toArray(new Class[types.size()]);
    }

    public TypesOrObjectFilter(final Class...types) {
        this.types = types;
    }

    public TypesOrObjectFilter(final Class first, final Class second) {
        this.types = new Class[]{first, second};
    }

    public boolean evaluate(final ICanvasObject o) {
        for (int i = 0; i < this.types.length; i++) {
            if (this.types[i].isInstance(o)) {
                return true;
            }
        }

        return false;
    }

    // Compares with equals rather than isInstance, so listing a superclass does not make its
    // subclasses count as contained.
    public boolean containsClass(final Class c) {
        for (int i = 0; i < this.types.length; i++) {
            if (this.types[i].equals(c)) {
                return true;
            }
        }
        return false;
    }

}
