/*
 * Gives IntervalList subclasses a helper that repeats one base piece at every multiple of the
 * period across a finite query and clips each copy to it. A query with an infinite end is
 * rejected, because the range of shifts would have no bound.
 */
package interval.transform;

import java.util.List;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

public abstract class PeriodicFunction extends IntervalList {
    private final double period;

    public PeriodicFunction(IntervalRelation inner, double zero, double period) {
        super(inner);
        this.period = period;
    }

    protected void addPeriodicPieces(List result, Interval innerPiece, Interval intersectWith) {
        if (Double.isInfinite(intersectWith.getLeft()) ||
                Double.isInfinite(intersectWith.getRight())) {
            throw new IllegalArgumentException("Domain interval can't be infinite:"+intersectWith);
        }
        // Only shifts from kStart to kEnd can reach the query. Example: query [0, 10], piece
        // [1.05, 5.24] and period 2π give k = 0 and k = 1, which yields [1.05, 5.24] and [7.33,
        // 10].
        int kStart = (int) Math.ceil((intersectWith.getLeft()-innerPiece.getRight())/period);
        int kEnd = (int) Math.floor((intersectWith.getRight()-innerPiece.getLeft())/period);
        for (int k=kStart; k<=kEnd; k++) {
            Interval i = intersectWith.
                    intersect(innerPiece.shift(period*k));
            if (i!=null) {
                result.add(i);
            }
        }
    }
}
