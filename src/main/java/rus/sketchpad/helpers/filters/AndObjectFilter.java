/*
 * Accepts an object only when both wrapped filters accept it; the two filters are fixed at
 * construction.
 */
package rus.sketchpad.helpers.filters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.ICanvasObject;

public class AndObjectFilter implements IBooleanObjectFilter {
    private static final Log LOG = LogFactory.getLog(AndObjectFilter.class);

    private IBooleanObjectFilter first;
    private IBooleanObjectFilter second;

    public AndObjectFilter(final IBooleanObjectFilter firstFilter, final IBooleanObjectFilter secondFilter) {
        first = firstFilter;
        second = secondFilter;
    }

    public boolean evaluate(ICanvasObject o) {
        // && short-circuits, so the second filter is not consulted once the first rejects the
        // object.
        return (first.evaluate(o) && second.evaluate(o));
    }

}
