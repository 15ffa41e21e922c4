package interval;

import java.util.Comparator;

import app.math.interval.Interval;

/**
 * Interval helpers.
 */
public final class Intervals {

    /**
     * Orders intervals by their left end (a closed end before an open one at the same point), then
     * by their right end (an open end before a closed one).
     */
    public static final Comparator COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            final Interval a = (Interval) o1;
            final Interval b = (Interval) o2;
            // Double.compare puts NaN after every number and -0.0 before 0.0.
            int c = Double.compare(a.getLeft(), b.getLeft());
            if (c != 0) {
                return c;
            }
            if (a.isLeftOpen() != b.isLeftOpen()) {
                // A closed left end sorts first: [1, 2] comes before (1, 2].
                return a.isLeftOpen() ? 1 : -1;
            }
            c = Double.compare(a.getRight(), b.getRight());
            if (c != 0) {
                return c;
            }
            if (a.isRightOpen() != b.isRightOpen()) {
                // An open right end sorts first: [1, 2) comes before [1, 2].
                return a.isRightOpen() ? -1 : 1;
            }
            return 0;
        }
    };

    private Intervals() {
    }
}
