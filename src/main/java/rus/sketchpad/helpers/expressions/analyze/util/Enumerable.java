package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Something whose elements are walked with a {@link Cursor}. An implementation overrides
 * cursor() or iterator() (two names of the same thing).
 */
public interface Enumerable {

    /**
     * Each default calls the other, so an implementation that overrides neither recurses until
     * StackOverflowError.
     */
    default Cursor cursor() {
        return iterator();
    }

    default Cursor iterator() {
        return cursor();
    }
}
