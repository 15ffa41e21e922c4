/*
 * Singleton cursor over nothing: moves are no-ops, both end tests are true, and value() always
 * throws.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Iterator over no elements: beyond both ends at once.
 */
public final class EmptyIterator implements ElementIterator {

    public static final EmptyIterator INSTANCE = new EmptyIterator();

    private EmptyIterator() {
    }

    public void next() {
    }

    public void previous() {
    }

    public Object value() {
        throw new IteratorOutOfRangeException();
    }

    public ElementIterator copy() {
        // With no position to keep, the copy can be the shared instance itself.
        return this;
    }

    public boolean isBeyondStart() {
        return true;
    }

    public boolean isBeyondEnd() {
        return true;
    }
}
