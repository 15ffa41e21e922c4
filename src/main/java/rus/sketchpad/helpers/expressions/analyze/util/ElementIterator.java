package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Cursor over the elements of a piecewise function or the intervals of a domain.
 */
public interface ElementIterator extends Cursor {

    /**
     * Narrows the return type so that a copy needs no cast.
     */
    ElementIterator copy();
}
