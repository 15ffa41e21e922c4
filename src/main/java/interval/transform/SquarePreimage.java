/*
 * Relation built on the inner relation's non-negative pieces, which are computed once in the
 * constructor. A query is split at zero, and its non-positive part is returned as it is. On the
 * other side, each stored piece is squared endpoint by endpoint and clipped to the query, and then
 * all pieces are merged.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SquarePreimage extends IntervalList {
    public final static Interval NON_NEGATIVE = Interval.of(
            0, Double.POSITIVE_INFINITY);
    public final static Interval NON_POSITIVE = Interval.of(
            Double.NEGATIVE_INFINITY, 0);
    private final List innerIntervals;

    public SquarePreimage(IntervalRelation inner) {
        super(inner);
        this.innerIntervals = inner.intersection(NON_NEGATIVE);
    }

    public List intersection(Domain domain) {
        Interval interval = (Interval) domain;
        // A query entirely below zero is returned clipped to the non-positive half-line, without
        // consulting the inner pieces.
        if (!NON_NEGATIVE.intersects(interval)) {
            return Collections.singletonList(NON_POSITIVE.intersect(interval));
        } else {
            List innerIntervals = this.innerIntervals;
            List list = new ArrayList();
            if (NON_POSITIVE.intersects(interval)) {
                list.add(NON_POSITIVE.intersect(interval));
            }
            Iterator iterator = innerIntervals.iterator();
            while (iterator.hasNext()) {
                Interval nearestI = (Interval) iterator.next();
                double left = nearestI.getLeft();
                double right = nearestI.getRight();
                // Endpoints are squared with their openness kept, e.g. piece [1, 2) gives [1, 4)
                // before clipping.
                double leftSq = left * left;
                double rightSq = right * right;
                Interval intersection = new Interval(leftSq, rightSq,
                        nearestI.isLeftOpen(), nearestI.isRightOpen()).intersect(interval);
                // A null intersection means the squared piece misses the query.
                if (intersection != null) {
                    list.add(intersection);
                }
            }
            IntervalList.merge(list);
            return list;
        }
    }


}
