/*
 * Accepts an object when either of two filters, fixed at construction, accepts it.
 */
package rus.sketchpad.helpers.filters;

import rus.sketchpad.model.ICanvasObject;

public class OrObjectFilter implements IBooleanObjectFilter {

    private IBooleanObjectFilter first;
    private IBooleanObjectFilter second;

    public OrObjectFilter(final IBooleanObjectFilter firstFilter, final IBooleanObjectFilter secondFilter) {
        first = firstFilter;
        second = secondFilter;
    }

    public boolean evaluate(ICanvasObject o) {
        // || short-circuits, so the second filter is skipped once the first accepts.
        return (first.evaluate(o) || second.evaluate(o));
    }

}
