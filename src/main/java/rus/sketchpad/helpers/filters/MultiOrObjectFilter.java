/*
 * Accepts an object when any of its filters does, trying them in order and stopping at the first
 * acceptance; an empty filter list rejects everything.
 */
package rus.sketchpad.helpers.filters;

import java.util.Collection;

import rus.sketchpad.model.ICanvasObject;

public class MultiOrObjectFilter implements IBooleanObjectFilter {

    private final IBooleanObjectFilter[] filters;

    public MultiOrObjectFilter(final IBooleanObjectFilter...filters) {
        this.filters = filters;
    }

    public MultiOrObjectFilter(final Collection filters) {
        // Elements that are not filters make toArray throw ArrayStoreException.
        this.filters = (IBooleanObjectFilter[]) filters
        .toArray(new IBooleanObjectFilter[filters.size()]);
    }

    public boolean evaluate(ICanvasObject o) {
        for (IBooleanObjectFilter f : this.filters) {
            if (f.evaluate(o)) {
                return true;
            }
        }
        return false;
    }

}
