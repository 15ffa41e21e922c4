/*
 * Finds the points whose tangent falls in the inner relation, working within one period that
 * starts at -pi/2 and has length pi. Pieces found there are repeated by the inherited
 * addPeriodicPieces, and every branch also keeps the asymptote points pi/2 plus multiples of pi.
 * Collected pieces are merged before being returned.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArctanPreimage extends PeriodicFunction {
    private final static Interval REAL_LINE = Interval.unbounded();
    private final static Interval HALF_PI_POINT = Interval.point(Math.PI / 2);

    public ArctanPreimage(IntervalRelation inner) {
        super(inner, -Math.PI / 2, Math.PI);
    }

    public List intersection(Domain domain) {
        Interval i = (Interval) domain;
        // Intersecting with the whole real line yields the inner relation as a list of interval
        // pieces.
        List intervals = inner.intersection(REAL_LINE);
        if (intervals.isEmpty()) {
            // only asymptotes
            ArrayList versions = new ArrayList();
            addPeriodicPieces(versions, HALF_PI_POINT, i);
            return versions;
        } else {
            ArrayList versions = new ArrayList();
            Iterator iterator = intervals.iterator();
            while (iterator.hasNext()) {
                Interval nearestI = (Interval) iterator.next();
                double left = nearestI.getLeft();
                double right = nearestI.getRight();
                // A piece unbounded below maps to an angle interval closed at -pi/2, which keeps
                // the asymptote point; e.g. (-inf, 1] gives [-pi/2, pi/4].
                if (left == Double.NEGATIVE_INFINITY) {
                    if (right == Double.POSITIVE_INFINITY) {
                        // A piece covering the whole line makes every point qualify, so the domain
                        // comes back unchanged.
                        return AllReals.INSTANCE.intersection(domain);
                    }
                    addPeriodicPieces(versions, new Interval(
                            -Math.PI / 2, Math.atan(right),
                            false, nearestI.isRightOpen()), i);
                } else if (right == Double.POSITIVE_INFINITY) {
                    // A piece unbounded above gives an interval closed at pi/2, e.g. [0, inf)
                    // gives [0, pi/2].
                    addPeriodicPieces(versions, new Interval(
                            Math.atan(left), Math.PI / 2,
                            nearestI.isLeftOpen(), false), i);
                } else {
                    // A bounded piece maps through atan strictly inside the period, so the
                    // asymptote point has to be added separately.
                    addPeriodicPieces(versions, new Interval(
                            Math.atan(left), Math.atan(right),
                            nearestI.isLeftOpen(), nearestI.isRightOpen()), i);
                    addPeriodicPieces(versions, HALF_PI_POINT, i);
                }
            }
            IntervalList.merge(versions);
            return versions;
        }
    }

    @Override
    public boolean intersects(Domain domain) {
        Interval i = (Interval) domain;
        // An unbounded query of positive length reaches an asymptote point, which belongs to every
        // result, so the answer is true without asking the inner relation.
        if (i.length() > 0 && (Double.isInfinite(i.getLeft())
                || Double.isInfinite(i.getRight()))) {
            return true;
        }
        return super.intersects(domain);
    }

}
