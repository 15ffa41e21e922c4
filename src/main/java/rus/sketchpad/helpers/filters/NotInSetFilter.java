/*
 * Accepts objects that the given collection's contains does not report; the collection is kept by
 * reference, so later changes to it alter results.
 */
package rus.sketchpad.helpers.filters;

import java.util.Collection;

import rus.sketchpad.model.ICanvasObject;

@SuppressWarnings("unchecked")
public class NotInSetFilter implements IBooleanObjectFilter {

    private final Collection set;

    public NotInSetFilter(final Collection set) {
        super();
        this.set = set;
    }

    public boolean evaluate(ICanvasObject o) {
        return !this.set.contains(o);
    }

}
