package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.domain.Interval;

/**
 * Interval collection kept in a list, in the order given.
 */
public final class IntervalSet implements IntervalCollection {

    /**
     * Bound on the intervals read from a cursor, so an endless (periodic) one fails instead of
     * hanging.
     */
    private static final int MAX_INTERVALS = 100000;

    /**
     * This is a raw list; get casts each element to Interval, so only Intervals may go in.
     */
    private final List intervals;

    private IntervalSet(List intervals) {
        this.intervals = intervals;
    }

    public static IntervalSet of(Interval[] intervals) {
        // The array is copied into a new list, so later writes to the array do not reach the set.
        return new IntervalSet(new ArrayList(Arrays.asList(intervals)));
    }

    /**
     * Reads all the intervals of the cursor, from its start to its end, wherever it stands (the
     * cursors of analysed functions start in the middle).
     */
    public static IntervalSet of(Cursor cursor) {
        final List list = new ArrayList();
        final Cursor c = cursor.copy();
        // Walk back to beyond the start, counting steps, so an endless start fails after
        // MAX_INTERVALS instead of looping.
        for (int n = 0; !c.isBeyondStart(); n++, c.previous()) {
            if (n >= MAX_INTERVALS) {
                throw new IllegalStateException("Too many intervals (an unbounded domain?)");
            }
        }
        // Step onto the first interval. An empty cursor is beyond both ends here and is not moved.
        if (!c.isBeyondEnd()) {
            c.next();
        }
        for (; !c.isBeyondEnd(); c.next()) {
            if (list.size() >= MAX_INTERVALS) {
                throw new IllegalStateException("Too many intervals (an unbounded domain?)");
            }
            list.add(c.value());
        }
        return new IntervalSet(list);
    }

    public int size() {
        return intervals.size();
    }

    public Interval get(int index) {
        return (Interval) intervals.get(index);
    }

    public IntervalCollection copy() {
        // The list is new but the Interval objects are shared with this set.
        return new IntervalSet(new ArrayList(intervals));
    }

    public Cursor cursor() {
        // The cursor reads this set's own list and starts at index 0.
        return new ListElements(intervals);
    }

    public String toString() {
        return intervals.toString();
    }
}
