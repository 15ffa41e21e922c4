/*
 * Adapts a Cursor to the plotting FunctionIterator type. toFunctionIterator hands back a cursor
 * that already is one, and wraps any other in a class that forwards each move, value and end test
 * to the wrapped cursor.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

import plot.function.FunctionIterator;

/**
 * Adapts cursors over doubles to {@link FunctionIterator}.
 */
public final class FunctionIterators {

    private FunctionIterators() {
    }

    public static FunctionIterator toFunctionIterator(final Cursor cursor) {
        // No wrapper is added when the cursor already has the type, so adapting it again does not
        // stack wrappers.
        if (cursor instanceof FunctionIterator) {
            return (FunctionIterator) cursor;
        }
        return new CursorFunctionIterator(cursor);
    }

    private static final class CursorFunctionIterator implements FunctionIterator {
        private final Cursor cursor;

        CursorFunctionIterator(Cursor cursor) {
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

        /**
         * Wraps a copy of the underlying cursor, so the copy is again a FunctionIterator and moves
         * independently of the original.
         */
        public FunctionIterator copy() {
            return new CursorFunctionIterator(cursor.copy());
        }

        public boolean isBeyondStart() {
            return cursor.isBeyondStart();
        }

        public boolean isBeyondEnd() {
            return cursor.isBeyondEnd();
        }
    }
}
