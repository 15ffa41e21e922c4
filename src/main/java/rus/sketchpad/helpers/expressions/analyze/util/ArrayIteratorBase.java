package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Iterator over an array, starting at its first element. Index -1 is beyond the start, the length
 * beyond the end; an empty array is beyond both.
 */
public abstract class ArrayIteratorBase implements BidirectionalIterator {

    protected final Object[] values;
    protected int index;

    protected ArrayIteratorBase(Object[] values) {
        this(values, 0);
    }

    /**
     * The index is not checked; any value, even one beyond either end, is taken as given.
     */
    protected ArrayIteratorBase(Object[] values, int index) {
        this.values = values;
        this.index = index;
    }

    public void next() {
        // Stops at the length, one place past the last element (3 for three elements).
        if (index < values.length) {
            index++;
        }
    }

    public void previous() {
        // Stops at -1, one place before the first element.
        if (index >= 0) {
            index--;
        }
    }

    public Object value() {
        if (index < 0 || index >= values.length) {
            throw new IteratorOutOfRangeException();
        }
        return values[index];
    }

    public boolean isBeyondStart() {
        // An empty array counts as beyond the start even at index 0.
        return index < 0 || values.length == 0;
    }

    public boolean isBeyondEnd() {
        return index >= values.length;
    }
}
