/*
 * Abstract base for relations over several intervals. contains and intersects are both answered by
 * asking the subclass's intersection for the pieces that overlap a domain, then testing each
 * piece. The static merge normalizes a raw list: it sorts on left ends with LeftEndComparator and
 * joins neighbours that union accepts.
 */
package app.math.interval;

import interval.transform.Domain;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class IntervalList implements IntervalRelation {
    public static final Comparator LEFT_END_COMPARATOR = new LeftEndComparator();

    /**
     * Relation supplied through the constructor and kept for subclasses.
     */
    protected final IntervalRelation inner;

    public IntervalList(IntervalRelation relation) {
        this.inner = relation;
    }

    /*
     * Sorts the intervals by their left end and joins overlapping neighbours in place.
     */
    public static List merge(List intervals) {
        // Mutates and returns the given list, so it must hold only Interval elements and support
        // set and remove. After a join, i steps back so the merged interval is compared with the
        // next one: [0,2], [1,3], [5,6] becomes [0,3], [5,6].
        IntervalList.sort(intervals);

        for (int i = 0; i < intervals.size() - 1; i++) {
            final Interval reduced = ((Interval) intervals.get(i)).union((Interval) intervals.get(i + 1));

            if (reduced != null) {
                intervals.set(i, reduced);
                intervals.remove(i + 1);
                i--; // tail joint
            }
        }

        return intervals;
    }

    protected static void sort(List intervals) {
        Collections.sort(intervals, LEFT_END_COMPARATOR);
    }


    /**
     * True only if a single overlapping piece covers the whole domain; coverage by several pieces
     * together does not count.
     */
    public boolean contains(Domain domain) {
        for (Iterator it = intersection(domain).iterator(); it.hasNext(); ) {
            Domain e = (Domain) it.next();
            if (e.contains(domain)) return true;
        }
        return false;
    }

    public boolean intersects(Domain domain) {
        for (Iterator it = intersection(domain).iterator(); it.hasNext(); ) {
            Domain e = (Domain) it.next();
            if (e.intersects(domain)) return true;
        }
        return false;
    }


    public static class LeftEndComparator implements Comparator {
        public int compareLeft(Domain intervalA, Domain intervalB) {
            return compareLeft((Interval) intervalA, (Interval) intervalB);
        }

        /**
         * Orders by left end; on equal ends a closed end sorts before an open one, so [1,…
         * precedes (1,….
         */
        public int compareLeft(Interval intervalA, Interval intervalB) {
            if (intervalA.getLeft() < intervalB.getLeft()) {
                return -1;
            } else if (intervalA.getLeft() > intervalB.getLeft()) {
                return 1;
            } else { // if intervalA.getLeft() == intervalB.getLeft()
                if (!intervalA.isLeftOpen() && intervalB.isLeftOpen())
                    return -1;
                if (intervalA.isLeftOpen() && !intervalB.isLeftOpen())
                    return 1;
                return 0; // equals     
            }
        }

        public int compare(Object o1, Object o2) {
            return compareLeft((Domain) o1, (Domain) o2);
        }
    }

}
