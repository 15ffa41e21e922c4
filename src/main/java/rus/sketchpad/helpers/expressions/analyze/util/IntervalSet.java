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

    private final List intervals;

    private IntervalSet(List intervals) {
        this.intervals = intervals;
    }

    public static IntervalSet of(Interval[] intervals) {
        return new IntervalSet(new ArrayList(Arrays.asList(intervals)));
    }

    /**
     * Reads the intervals from the cursor's position to its end.
     */
    public static IntervalSet of(Cursor cursor) {
        final List list = new ArrayList();
        for (Cursor c = cursor.copy(); !c.isBeyondEnd(); c.next()) {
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
        return new IntervalSet(new ArrayList(intervals));
    }

    public Cursor cursor() {
        return new ListElements(intervals);
    }

    public String toString() {
        return intervals.toString();
    }
}
