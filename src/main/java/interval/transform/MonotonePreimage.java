/*
 * Base for preimages under a function given by eval: finds which parts of a query interval map
 * into the inner relation. intersection first bounds the function's values over the query with
 * extendedHull, using the endpoint values and the critical points a subclass supplies. It fetches
 * the inner pieces that overlap that range. For each piece it splits the query at the subclass's
 * breakpoints and keeps the sub-intervals whose sample value lands in the piece. Anything
 * extraIntervals returns is added before the final merge.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;
import rus.sketchpad.helpers.GeometryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class MonotonePreimage extends IntervalList {
    protected MonotonePreimage(IntervalRelation inner) {
        super(inner);
    }

    /**
     * Each sub-interval between consecutive breakpoints is tested at one sample point, so the
     * function must stay on one side of the piece's ends between breakpoints.
     */
    protected List collectIntervals(Interval nearestI, Interval i) {
        Endpoint[] breakpoints = breakpoints(i, nearestI);
        // A piece of near-zero length, such as a single value, is hard to hit exactly, so sample
        // values within the GeometryHelper.isNearZero tolerance are also accepted.
        boolean strictWithPrecision = GeometryHelper.isNearZero(nearestI.length());
        List list = new ArrayList();
        for (int j = 0; j < breakpoints.length - 1; j++) {
            Endpoint left = breakpoints[j];
            Endpoint right = breakpoints[j + 1];
            double x;
            // An infinite end has no midpoint, so the sample sits one unit in from the finite end;
            // e.g. (-inf, 3) is sampled at 2.
            if (Double.isInfinite(left.x)) {
                x = right.x - 1;
            } else if (Double.isInfinite(right.x)) {
                x = left.x + 1;
            } else {
                x = (left.x + right.x) / 2.0;
            }
            double y = eval(x);
            if (nearestI.containsValue(y)) {
                // The sub-interval keeps the openness recorded on its two breakpoints.
                list.add(new Interval(left.x, right.x, left.openEnd, right.openEnd));
            } else if (strictWithPrecision) {
                double distance = nearestI.distanceToValue(y);
                if (GeometryHelper.isNearZero(distance)) {
                    list.add(new Interval(left.x, right.x, left.openEnd, right.openEnd));
                }
            }
        }
        return list;
    }

    protected abstract Endpoint[] breakpoints(Interval i, Interval nearestI);

    protected Interval extendedHull(Interval hull) {
        // extended by local extremals if they exist on a given hull
        double hullLeft = hull.getLeft();
        double hullRight = hull.getRight();
        double leftVal = eval(hullLeft);
        double rightVal = eval(hullRight);
        double maxV, minV;
        boolean leftOpen, rightOpen;
        // leftOpen ends up holding the openness of the maximum's end and rightOpen that of the
        // minimum's end, which is why they are passed crosswise at the end.
        if (leftVal > rightVal) {
            maxV = leftVal;
            minV = rightVal;
            leftOpen = hull.isLeftOpen();
            rightOpen = hull.isRightOpen();
        } else {
            minV = leftVal;
            maxV = rightVal;
            leftOpen = hull.isRightOpen();
            rightOpen = hull.isLeftOpen();
        }
        double[] localExtremals = criticalPoints(hull);
        // Critical points inside the hull can push past the endpoint values, and a bound reached
        // at an interior point closes that side.
        for (int i = 0; i < localExtremals.length; i++) {
            double extremalX = localExtremals[i];
            if (hull.containsValue(extremalX)) {
                double y = eval(extremalX);
                if (y > maxV) {
                    maxV = y;
                    leftOpen = false; // extremum is inside, so open points removed
                } else if (y == maxV) {
                    leftOpen = false;
                }
                if (y < minV) {
                    minV = y;
                    rightOpen = false;
                } else if (y == minV) {
                    rightOpen = false;
                }
            }
        }
        // Example: x squared on (-1, 2) has endpoint values 1 and 4 and critical point 0, giving
        // [0, 4), closed at 0 and open at 4 from the right end.
        return new Interval(minV, maxV, rightOpen, leftOpen);
    }

    protected abstract double[] criticalPoints(Interval hull);

    protected abstract double eval(double x);

    public List intersection(Domain domain) {
        Interval i = (Interval) domain;
        // The inner relation is queried only over the function's range on the query, so only
        // pieces the function can reach are examined.
        Interval innerHull = extendedHull(i);
        List intervals = inner.intersection(innerHull);
        List list = new ArrayList();
        Iterator iterator = intervals.iterator();
        while (iterator.hasNext()) {
            Interval nearestI = (Interval) iterator.next();
            list.addAll(collectIntervals(nearestI, i));
        }
        // Subclass additions, empty by default, join the list before merging.
        list.addAll(extraIntervals(i));
        IntervalList.merge(list);
        return list;
    }

    protected List extraIntervals(Interval i) {
        return Collections.EMPTY_LIST; // Overriding pattern
    }

    /**
     * Split point of a query, carrying the openness the sub-interval gets at that end; sorting
     * compares x only, and Collections.sort is stable, so equal x values keep their insertion
     * order.
     */
    protected static final class Endpoint implements Comparable {
        private final double x;
        private final boolean openEnd;

        public Endpoint(double x, boolean openEnd) {
            this.x = x;
            this.openEnd = openEnd;
        }

        public int compareX(Endpoint endpoint) {
            return Double.compare(x, endpoint.x);
        }

        @Override
        public String toString() {
            return "[" + String.valueOf(x) + "]";
        }

        public int compareTo(Object o) {
            return compareX((Endpoint) o);
        }
    }
}
