package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.List;

/**
 * Cursor over a list of cursors whose values are Comparable and ascending (the intervals of
 * several domains ...): it walks all their values merged in ascending order, values comparing
 * equal taken once. See {@link MergedIterator}.
 */
public final class ListCursor implements ElementIterator {

    private final ElementIterator merged;

    /**
     * Each element must be a Cursor over ascending, mutually Comparable values. MergedIterator
     * copies them, so the cursors in the list do not move.
     */
    public ListCursor(List cursors) {
        this(new MergedIterator(cursors));
    }

    private ListCursor(ElementIterator merged) {
        this.merged = merged;
    }

    public void next() {
        merged.next();
    }

    public void previous() {
        merged.previous();
    }

    public Object value() {
        return merged.value();
    }

    public ElementIterator copy() {
        // This wraps a copy of the merge, so the copy and this cursor move independently.
        return new ListCursor(merged.copy());
    }

    public boolean isBeyondStart() {
        return merged.isBeyondStart();
    }

    public boolean isBeyondEnd() {
        return merged.isBeyondEnd();
    }
}
