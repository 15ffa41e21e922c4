package rus.sketchpad.helpers.expressions.analyze.util;

import rus.sketchpad.helpers.expressions.analyze.algorithms.Filter;

/**
 * Cursors that skip the values a {@link Filter} rejects.
 */
public final class Filters {

    private Filters() {
    }

    /**
     * @return a cursor over the accepted values, starting at the first accepted value at or after
     * the position of <code>cursor</code>, else at the last one before it (callers take a cursor
     * beyond an end for an empty set)
     */
    public static ElementIterator filter(Cursor cursor, Filter filter) {
        // Work on a copy, so the caller's cursor keeps its position.
        final Cursor start = cursor.copy();
        skipForward(start, filter);
        // Nothing accepted at or after the position: step back from beyond the end and take the
        // last accepted value instead. If nothing is accepted at all, the copy ends beyond the
        // start.
        if (start.isBeyondEnd()) {
            start.previous();
            skipBackward(start, filter);
        }
        return new FilteredIterator(start, filter);
    }

    /**
     * This leaves the cursor in place when its value is already accepted. Otherwise it stops on
     * the next accepted value or beyond the end.
     */
    static void skipForward(Cursor c, Filter filter) {
        while (!c.isBeyondEnd() && !filter.test(c.value())) {
            c.next();
        }
    }

    static void skipBackward(Cursor c, Filter filter) {
        while (!c.isBeyondStart() && !filter.test(c.value())) {
            c.previous();
        }
    }

    private static final class FilteredIterator implements ElementIterator {
        private final Cursor cursor;
        private final Filter filter;

        FilteredIterator(Cursor cursor, Filter filter) {
            this.cursor = cursor;
            this.filter = filter;
        }

        public void next() {
            // Step first, so the accepted value the cursor stands on is not matched again.
            cursor.next();
            skipForward(cursor, filter);
        }

        public void previous() {
            cursor.previous();
            skipBackward(cursor, filter);
        }

        public Object value() {
            return cursor.value();
        }

        public ElementIterator copy() {
            return new FilteredIterator(cursor.copy(), filter);
        }

        /**
         * Beyond the start also when nothing accepted lies before the position (an empty result is
         * beyond both ends).
         */
        public boolean isBeyondStart() {
            // An underlying cursor beyond the end counts as beyond the start too when no accepted
            // value lies before it. This way an empty result is beyond both ends.
            if (cursor.isBeyondStart()) {
                return true;
            }
            if (!cursor.isBeyondEnd()) {
                return false;
            }
            final Cursor c = cursor.copy();
            c.previous();
            skipBackward(c, filter);
            return c.isBeyondStart();
        }

        public boolean isBeyondEnd() {
            if (cursor.isBeyondEnd()) {
                return true;
            }
            // This mirrors isBeyondStart: beyond the start counts as beyond the end when no
            // accepted value follows.
            if (!cursor.isBeyondStart()) {
                return false;
            }
            final Cursor c = cursor.copy();
            c.next();
            skipForward(c, filter);
            return c.isBeyondEnd();
        }
    }
}
