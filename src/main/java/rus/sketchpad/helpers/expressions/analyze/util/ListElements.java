package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.List;

/**
 * Cursor over the elements of a list, starting at its first element. Index -1 is beyond the start, size() beyond
 * the end.
 */
public final class ListElements implements ElementIterator {

    private final List list;
    private int index;

    public ListElements(List list) {
        this(list, 0);
    }

    /**
     * The index is not range-checked here; value() throws IteratorOutOfRangeException outside
     * 0..size()-1.
     */
    public ListElements(List list, int index) {
        this.list = list;
        this.index = index;
    }

    public void next() {
        // The index stays within -1..size(); moves past an end are ignored.
        if (index < list.size()) index++;
    }

    public void previous() {
        if (index >= 0) index--;
    }

    public Object value() {
        if (index < 0 || index >= list.size()) {
            throw new IteratorOutOfRangeException();
        }
        return list.get(index);
    }

    public ElementIterator copy() {
        // The copy shares the list, so changes to the list show in both.
        return new ListElements(list, index);
    }

    public boolean isBeyondStart() {
        // An empty list is beyond both ends, even at index 0.
        return index < 0 || list.isEmpty();
    }

    public boolean isBeyondEnd() {
        return index >= list.size();
    }

    public int getIndex() {
        return index;
    }
}
