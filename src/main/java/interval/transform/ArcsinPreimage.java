/*
 * Finds the points whose sine lies in the inner relation, working from the inner relation's pieces
 * inside [-1, 1]. Each piece becomes one or two angle intervals through asin, and the inherited
 * addPeriodicPieces repeats them across periods clipped to the query. The pieces gathered from all
 * inner pieces are merged at the end. The period starts at -pi and has length 2 pi, as passed to
 * the superclass.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArcsinPreimage extends PeriodicFunction {
    private final static Interval UNIT_INTERVAL = Interval.of(-1, 1);

    public ArcsinPreimage(IntervalRelation inner) {
        super(inner, -Math.PI, 2 * Math.PI);
    }

    public List intersection(Domain domain) {
        Interval i = (Interval) domain;
        // Only the part of the inner relation within [-1, 1] matters, since sine takes no other
        // values; an empty list means no angle qualifies.
        List intervals = inner.intersection(UNIT_INTERVAL);
        if (intervals.isEmpty()) {
            return Collections.EMPTY_LIST;
        } else {
            ArrayList versions = new ArrayList();
            Iterator iterator = intervals.iterator();
            while (iterator.hasNext()) {
                Interval nearestI = (Interval) iterator.next();
                double left = nearestI.getLeft();
                double right = nearestI.getRight();
                // A closed piece covering all of [-1, 1] is met by every angle, so the whole
                // domain is returned at once, and pieces gathered so far are dropped.
                if (left == -1 && right == 1
                        && !nearestI.isLeftOpen() && !nearestI.isRightOpen()) {
                    return Collections.singletonList(domain);
                } else if (left == -1 && !nearestI.isLeftOpen()) {
                    // A piece closed at -1 gives one angle interval around -pi/2, and both ends
                    // take the right end's openness; e.g. [-1, 0] gives [-pi, 0].
                    addPeriodicPieces(versions, new Interval(
                            -Math.PI - Math.asin(right), Math.asin(right),
                            nearestI.isRightOpen(), nearestI.isRightOpen()), i);
                } else if (right == 1 && !nearestI.isRightOpen()) {
                    // Same case mirrored around pi/2: [0, 1] gives [0, pi], and both ends take the
                    // left end's openness.
                    addPeriodicPieces(versions, new Interval(
                            Math.asin(left), Math.PI - Math.asin(left),
                            nearestI.isLeftOpen(), nearestI.isLeftOpen()), i);
                } else {
                    // A piece strictly inside (-1, 1) gives two intervals per period: the
                    // principal one from asin, and its image under reflect(Math.PI).
                    Interval principal = new Interval(Math.asin(left), Math.asin(right),
                                    nearestI.isLeftOpen(), nearestI.isRightOpen());
                    addPeriodicPieces(versions, principal, i);
                    addPeriodicPieces(versions, principal.reflect(Math.PI), i);
                }
            }
            IntervalList.merge(versions);
            return versions;
        }
    }

    @Override
    public boolean intersects(Domain domain) {
        Interval i = (Interval) domain;
        // An unbounded query of positive length spans every period, so any overlap of the inner
        // relation with [-1, 1] is enough.
        if (i.length() > 0 && (Double.isInfinite(i.getLeft())
                || Double.isInfinite(i.getRight())) && inner.intersects(UNIT_INTERVAL)) {
            return true;
        }
        return super.intersects(domain);
    }
}
