/*
 * Turns a relation over the sign values -1, 0 and 1 into sets of x. The constructor records which
 * of these points the inner relation contains. intersection maps each recorded point to its region
 * of x clipped to the query, and always adds the two bands within SMALL_EPS of 0, which leave out
 * 0 itself.
 */
package interval.transform;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

public class SignPoints extends IntervalList {
    private static final double SMALL_EPS = 1e-15;
    private static final Interval[] POINTS = new Interval[] {
            Interval.point(-1),
            Interval.point(0),
            Interval.point(1)
    };
    /**
     * Matched by index with POINTS: below -SMALL_EPS for -1, exactly 0 for 0, and above SMALL_EPS
     * for 1.
     */
    private static final Interval[] OFFSETS = new Interval[] {
            Interval.lessThan(-SMALL_EPS),
            Interval.point(0),
            Interval.greaterThan(SMALL_EPS)
    };
    private static final List NEAR_ZERO_PIECES = Arrays.asList(
            new Domain[] {
                new Interval(-SMALL_EPS, 0, false, true),
                new Interval(0, SMALL_EPS, true, false)
            });
    public static final IntervalRelation POINT_SET = UnionPreimage.unionOf(POINTS);
    private final Set validPoints = new THashSet(6);

    public SignPoints(IntervalRelation inner) {
        super(inner);
        for (int i = 0; i < POINTS.length; i++) {
            Interval point = POINTS[i];
            if (inner.contains(point)) {
                validPoints.add(point);
            }
        }
    }

    public List intersection(Domain intersectWith) {
        if (validPoints.isEmpty()) {
            // The near-zero pieces within the domain are returned even when no sign point is valid.
            return UnionPreimage.unionOfList(NEAR_ZERO_PIECES).intersection(intersectWith);
        }
        Interval domain = (Interval) intersectWith;
        // Example: if inner holds only 1 and the query is [-1, 1], the result is the region above
        // SMALL_EPS up to 1, plus [-SMALL_EPS, 0) and (0, SMALL_EPS].
        List result = new ArrayList(3);
        for (int i = 0; i < POINTS.length; i++) {
            Interval point = POINTS[i];
            if (validPoints.contains(point)) {
                Object piece = OFFSETS[i].intersect(domain);
                if (piece != null) {
                    result.add(piece);
                }
            }
        }
        result.addAll(UnionPreimage.unionOfList(NEAR_ZERO_PIECES).intersection(domain));
        sort(result);
        return result;
    }
}
