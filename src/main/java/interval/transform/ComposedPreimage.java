/*
 * Describes the points whose reciprocal lies in the inner relation, with zero counted as a member
 * whenever a query reaches it. A query interval is turned into one or two intervals by
 * Interval.reciprocal, and the inner relation is intersected with each. Every piece it returns is
 * mapped back through reciprocal, and all pieces are merged together with the zero point. contains
 * and intersects also start from the zero point, then test the reciprocal pieces directly.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComposedPreimage implements IntervalRelation {
    protected final IntervalRelation inner;

    private static final Interval ZERO_POINT = Interval.point(0);
    private static final IntervalRelation NON_ZERO = UnionPreimage.unionOf(
            Interval.atMost(0), Interval.atLeast(0));

    public ComposedPreimage(IntervalRelation inner) {
        this.inner = inner;
    }

    public List intersection(Domain domain) {
        Interval[] reciprocal = ((Interval) domain).reciprocal();
        List result = new ArrayList();
        // zero is part of the result whenever the domain contains it
        if (ZERO_POINT.intersects(domain)) {
            result.add(ZERO_POINT);
        }
        // Two reciprocal pieces are queried one after the other; each inner piece is mapped back
        // with another reciprocal, as taking the reciprocal twice returns the original values.
        if (reciprocal.length == 2) {
            List right = inner.intersection(reciprocal[0]);
            List left = inner.intersection(reciprocal[1]);
            Iterator iterator = right.iterator();
            while (iterator.hasNext()) {
                Interval interval = (Interval) iterator.next();
                Interval[] inv = interval.reciprocal();
                for (int k = 0; k < inv.length; k++) {
                    result.add(inv[k]);
                }
            }
            iterator = left.iterator();
            while (iterator.hasNext()) {
                Interval interval = (Interval) iterator.next();
                Interval[] inv = interval.reciprocal();
                for (int k = 0; k < inv.length; k++) {
                    result.add(inv[k]);
                }
            }
        } else {
            // Single reciprocal piece: the same back-mapping with one inner query.
            List zeroIntersection = inner.intersection(reciprocal[0]);
            Iterator iterator = zeroIntersection.iterator();
            while (iterator.hasNext()) {
                Interval interval = (Interval) iterator.next();
                Interval[] inv = interval.reciprocal();
                for (int k = 0; k < inv.length; k++) {
                    result.add(inv[k]);
                }
            }
        }
        // Merging joins the zero point and the back-mapped pieces into the final list.
        IntervalList.merge(result);
        return result;
    }

    public boolean contains(Domain domain) {
        // A query lying within the zero point is contained, because zero always belongs.
        if (ZERO_POINT.contains(domain)) {
            return true;
        } else if (ZERO_POINT.intersects(domain)) {
            // When the query touches zero without lying within it, the query is contained only if
            // the first merged piece covers it.
            List list = intersection(domain);
            if (ZERO_POINT.intersects(domain)) {
                list.addAll(ZERO_POINT.intersection(domain));
            }
            IntervalList.merge(list);
            if (list.isEmpty()) {
                return false;
            } else {
                return ((Domain) list.get(0)).contains(domain);
            }
        } else {
            // Away from zero, the query is contained only if the inner relation contains every
            // reciprocal piece.
            Interval[] reciprocal = ((Interval) domain).reciprocal();
            for (int i = 0; i < reciprocal.length; i++) {
                if (!inner.contains(reciprocal[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean intersects(Domain domain) {
        // Reaching zero is enough, since zero always belongs to the set.
        if (ZERO_POINT.intersects(domain)) {
            return true;
        } else {
            Interval[] reciprocal = ((Interval) domain).reciprocal();
            for (int i = 0; i < reciprocal.length; i++) {
                if (inner.intersects(reciprocal[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}
