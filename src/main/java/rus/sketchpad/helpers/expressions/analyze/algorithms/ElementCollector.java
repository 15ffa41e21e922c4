package rus.sketchpad.helpers.expressions.analyze.algorithms;

import java.util.ArrayList;
import java.util.List;
import rus.sketchpad.helpers.expressions.analyze.util.Cursor;
import rus.sketchpad.helpers.expressions.analyze.util.Enumerable;

/** Collects elements using cursors. */
public class ElementCollector {
    private ElementCollector() { }

    /** Collect all elements from the source.
     * @param source the source.
     * @return the list of collected elements.
     */
    public static List collect(final Enumerable source) {
        return collectAll(source.cursor());
    }

    /** Collect all elements of the source (a domain ...).
     * @param source the source.
     * @return the list of collected elements.
     */
    public static List collectAll(final Enumerable source) {
        return collectAll(source.cursor());
    }

    /** Collect all elements from the cursor.
     * @param cursor the cursor.
     * @return the list of collected elements.
     */
    public static List collectAll(final Cursor cursor) {
        return collectMatching(cursor, Filter.ALWAYS);
    }

    /** Collect all elements which match the predicate.
     * @param cursor the cursor.
     * @param p the predicate.
     * @return the list of collected elements.
     */
    @SuppressWarnings("unchecked")
    public static List collectMatching(final Cursor cursor, final Filter p) {
        final List result = new ArrayList<>();

        // Forward pass includes the starting element and stops at the first element that fails the
        // filter, so only the contiguous matching run is kept.
        for (Cursor iterator = cursor.copy(); !iterator.isAtEnd(); iterator.next()) {
            final Object value = iterator.value();

            if (p.test(value)) {
                result.add(value);
            } else {
                break;
            }
        }

        Cursor iterator = cursor.copy();

        // the starting element was already collected by the forward pass
        if (!iterator.isAtStart()) {
            iterator.previous();
        }

        for (; !iterator.isAtStart(); iterator.previous()) {
            final Object value = iterator.value();

            if (p.test(value)) {
                // Inserting at index 0 keeps the earlier elements in order before the forward
                // ones.
                result.add(0, value);
            } else {
                break;
            }
        }

        ((ArrayList) result).trimToSize();
        return result;
    }
}
