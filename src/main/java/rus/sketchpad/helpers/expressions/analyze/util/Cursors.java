/*
 * Supplies an empty cursor and a mapping adapter. map wraps a cursor so that moves and end tests
 * go to it unchanged and only value() passes through the mapper. The mapper runs on every value()
 * call, not once per element.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Cursor helpers.
 */
public final class Cursors {

    /**
     * Maps one element of a cursor to another value.
     */
    public interface Mapper {
        Object apply(Object o);
    }

    /**
     * Cursor over no elements: it is beyond both ends at once.
     */
    public static final ElementIterator EMPTY = new ElementIterator() {
        public void next() {
        }

        public void previous() {
        }

        public Object value() {
            throw new IteratorOutOfRangeException();
        }

        public ElementIterator copy() {
            return this;
        }

        public boolean isBeyondStart() {
            return true;
        }

        public boolean isBeyondEnd() {
            return true;
        }
    };

    private Cursors() {
    }

    /**
     * @return a cursor moving with <code>cursor</code> whose values are mapped by
     * <code>mapper</code>
     */
    public static ElementIterator map(final Cursor cursor, final Mapper mapper) {
        return new MappedCursor(cursor, mapper);
    }

    private static final class MappedCursor implements ElementIterator {
        private final Cursor cursor;
        private final Mapper mapper;

        MappedCursor(Cursor cursor, Mapper mapper) {
            this.cursor = cursor;
            this.mapper = mapper;
        }

        public void next() {
            cursor.next();
        }

        public void previous() {
            cursor.previous();
        }

        public Object value() {
            // The mapper is applied to whatever the underlying cursor returns at that moment;
            // beyond an end, the underlying cursor's value() decides what happens before the
            // mapper is reached.
            return mapper.apply(cursor.value());
        }

        public ElementIterator copy() {
            // Copies the underlying cursor so that the two mapped cursors move independently,
            // while they share the same mapper.
            return new MappedCursor(cursor.copy(), mapper);
        }

        public boolean isBeyondStart() {
            return cursor.isBeyondStart();
        }

        public boolean isBeyondEnd() {
            return cursor.isBeyondEnd();
        }
    }
}
