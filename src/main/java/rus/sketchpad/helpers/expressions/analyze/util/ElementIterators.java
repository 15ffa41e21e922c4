/*
 * Lets any Cursor be used where an ElementIterator is needed. of returns a cursor that already is
 * one as it is, and wraps any other in a class that forwards every call to it.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

/**
 * Adapts plain cursors to {@link ElementIterator}.
 */
public final class ElementIterators {

    private ElementIterators() {
    }

    public static ElementIterator of(final Cursor cursor) {
        if (cursor instanceof ElementIterator) {
            return (ElementIterator) cursor;
        }
        return new CursorElements(cursor);
    }

    private static final class CursorElements implements ElementIterator {
        private final Cursor cursor;

        CursorElements(Cursor cursor) {
            this.cursor = cursor;
        }

        public void next() {
            cursor.next();
        }

        public void previous() {
            cursor.previous();
        }

        public Object value() {
            return cursor.value();
        }

        public ElementIterator copy() {
            // The copy wraps a copy of the underlying cursor, so copy() still returns an
            // ElementIterator and the two move independently.
            return new CursorElements(cursor.copy());
        }

        public boolean isBeyondStart() {
            return cursor.isBeyondStart();
        }

        public boolean isBeyondEnd() {
            return cursor.isBeyondEnd();
        }
    }
}
