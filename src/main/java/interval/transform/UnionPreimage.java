/*
 * Relation holding a fixed list of intervals, created through unionOf or unionOfList, which return
 * the empty set for no intervals and the lone interval itself for one. A query is answered
 * interval by interval. intersection collects each non-null overlap, contains needs a single
 * interval that covers the whole query, and intersects needs any overlap.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class UnionPreimage implements IntervalRelation {
    private final List intervals;

    /**
     * The given list is kept as it is, not copied.
     */
    private UnionPreimage(List intervals) {
        this.intervals = intervals;
    }

    private UnionPreimage(Interval... intervals) {
        // Arrays.asList is backed by the caller's array, so the list has a fixed size.
        this.intervals = Arrays.asList(intervals);
    }

    public static IntervalRelation unionOf(Interval... intervals) {
        if (intervals.length == 0) {
            return EmptySet.EMPTY;
        }
        if (intervals.length == 1) {
            return intervals[0];
        }
        return new UnionPreimage(intervals);
    }

    public static IntervalRelation unionOfList(List intervals) {
        if (intervals.isEmpty()) {
            return EmptySet.EMPTY;
        }
        if (intervals.size() == 1) {
            // A lone element is returned as it is, so it must already be an IntervalRelation.
            return (IntervalRelation) intervals.get(0);
        }
        return new UnionPreimage(intervals);
    }

    public List intersection(Domain domain) {
        Interval interval = (Interval) domain;
        List list = new ArrayList();
        Iterator iterator = intervals.iterator();
        while (iterator.hasNext()) {
            Interval interval1 = (Interval) iterator.next();
            interval1 = interval1.intersect(interval);
            if (interval1 != null) {
                list.add(interval1);
            }
        }
        // Overlaps are not merged, so adjacent or overlapping intervals come back as separate
        // pieces.
        return list;
    }

    /**
     * Containment is checked against each interval alone, not against their union.
     */
    public boolean contains(Domain domain) {
        Iterator iterator = intervals.iterator();
        while (iterator.hasNext()) {
            Interval interval = (Interval) iterator.next();
            if (interval.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    public boolean intersects(Domain domain) {
        Iterator iterator = intervals.iterator();
        while (iterator.hasNext()) {
            Interval interval = (Interval) iterator.next();
            if (interval.intersects(domain)) {
                return true;
            }
        }
        return false;
    }
}
