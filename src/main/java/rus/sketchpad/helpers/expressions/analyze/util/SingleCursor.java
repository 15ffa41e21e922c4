/*
 * Walks one element with a position held to -1, 0 or 1; only 0 yields the element, and copy takes
 * the position along, so walking the copy leaves this cursor where it was.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Cursor over a sequence of one element. Position -1 is beyond the start, 1 beyond the end.
 */
public final class SingleCursor implements ElementIterator {

    private final Object element;
    private int position;

    public SingleCursor(Object element) {
        this(element, 0);
    }

    private SingleCursor(Object element, int position) {
        this.element = element;
        this.position = position;
    }

    /**
     * Stops at 1, so repeated next calls stay beyond the end, and a single previous returns to the
     * element.
     */
    public void next() {
        if (position < 1) position++;
    }

    /**
     * Likewise stops at -1: from 0, previous twice still leaves -1.
     */
    public void previous() {
        if (position > -1) position--;
    }

    public Object value() {
        if (position != 0) throw new IteratorOutOfRangeException();
        return element;
    }

    public ElementIterator copy() {
        return new SingleCursor(element, position);
    }

    public boolean isBeyondStart() {
        return position < 0;
    }

    public boolean isBeyondEnd() {
        return position > 0;
    }

    public String toString() {
        return "SingleCursor[" + element + "@" + position + "]";
    }
}
