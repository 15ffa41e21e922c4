/*
 * Finds the x values whose cosine lies in the inner relation, inside a finite query interval. The
 * inner relation is cut to [-1, 1], and each value interval becomes one or two base arcs through
 * acos. addPeriodicPieces repeats each arc every 2π and clips it to the query, and merge then
 * combines the collected pieces.
 */
package interval.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class ArcCosine extends PeriodicFunction {
    private static final Interval UNIT_RANGE = Interval.of(-1, 1);

    public ArcCosine(IntervalRelation inner) {
        super(inner, 0, 2*Math.PI);
    }

    public List intersection(Domain intersectWith) {
        Interval i = (Interval) intersectWith;
        List innerPreimages = inner.intersection(UNIT_RANGE);
        if (innerPreimages.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List result = new ArrayList();
        for (Iterator it = innerPreimages.iterator(); it.hasNext();) {
            Interval interval = (Interval) it.next();
            double from = interval.getLeft();
            double to = interval.getRight();
            // The closed interval [-1, 1] holds every cosine, so the whole query is returned and
            // any other pieces are ignored.
            if (from==-1 && to==1 && !interval.isLeftOpen() && !interval.isRightOpen()) {
                return Collections.singletonList(intersectWith);
            } else if (from==-1 && !interval.isLeftOpen()) {
                double  newTo = 2*Math.PI - Math.acos(to);
                Interval newInterval = new Interval(
                        Math.acos(to), newTo,
                        interval.isRightOpen(), interval.isRightOpen());
                addPeriodicPieces(result, newInterval, i);
            } else if (to==1 && !interval.isRightOpen()) {
                addPeriodicPieces(result, new Interval(
                        -Math.acos(from), Math.acos(from), interval.isLeftOpen(), interval.isLeftOpen()), i);
            } else {
                addPeriodicPieces(result, new Interval(
                        Math.acos(to), Math.acos(from), interval.isRightOpen(), interval.isLeftOpen()), i);
                addPeriodicPieces(result, new Interval(
                        -Math.acos(from), -Math.acos(to), interval.isLeftOpen(), interval.isRightOpen()), i);
            }
        }
        merge(result);
        return result;
    }

    public boolean intersects(Domain domain) {
        Interval intersectWith = (Interval) domain;
        // A query of positive length with an infinite end covers a whole period, so any overlap of
        // the inner relation with [-1, 1] is enough.
        if (intersectWith.length()>0 &&
                (Double.isInfinite(intersectWith.getLeft()) ||
                Double.isInfinite(intersectWith.getRight()))) {

            if (inner.intersects(UNIT_RANGE)) {
                return true;
            }
        }

        return super.intersects(domain);
    }
}
