/*
 * Relation for exponentials of a given base, built through exponentialOf, which settles base zero
 * and base one directly and rejects negative bases. Any other base goes to MonotoneTransform
 * together with POSITIVE_REALS and NEGATIVE_REALS. There, fromInner raises the base to each
 * endpoint and toInner takes the logarithm in that base.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

import java.util.List;

public class ExponentialPreimage extends MonotoneTransform {
    public final static Interval POSITIVE_REALS = Interval.greaterThan(0);
    public final static Interval NEGATIVE_REALS = Interval.atMost(0);
    private final List innerIntervals;
    private final double logBase;

    public static IntervalRelation exponentialOf(IntervalRelation inner, double base) {
        // Base zero is settled on whether the inner relation contains the value 1.
        if (base == 0) {
            if (inner.contains(Interval.point(1))) {
                return Interval.greaterThan(0);
            } else {
                return EmptySet.EMPTY;
            }
        } else if (base < 0) {
            throw new IllegalArgumentException("base must not be negative");
        } else if (base == 1) {
            // Base one maps every value to 1.
            if (inner.contains(Interval.point(1))) {
                // Every exponent gives 1, so either all reals qualify or none do; the bounds are
                // open at both infinite ends.
                return new Interval(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);
            } else {
                return EmptySet.EMPTY;
            }
        } else {
            return new ExponentialPreimage(inner, base);
        }
    }

    private ExponentialPreimage(IntervalRelation inner, double base) {
        super(inner, POSITIVE_REALS, NEGATIVE_REALS);
        // The inner pieces among the positive reals, computed once at construction.
        this.innerIntervals = inner.intersection(POSITIVE_REALS);
        // The sign of the log tells whether the map rises (base above 1) or falls (base between 0
        // and 1).
        this.logBase = Math.log(base);
    }

    @Override
    protected Interval fromInner(Domain domain) {
        Interval interval = (Interval) domain;
        // Rising map keeps endpoint order, e.g. base 2 sends [1, 3] to [2, 8].
        if (logBase > 0) {
            return new Interval(
                    Math.exp(interval.getLeft() * logBase),
                    Math.exp(interval.getRight() * logBase),
                    interval.isLeftOpen(), interval.isRightOpen());
        } else {
            // Falling map: the right endpoint gives the new left end and the openness flags swap
            // with it; base 0.5 sends [1, 3) to (0.125, 0.5].
            return new Interval(
                    Math.exp(interval.getRight() * logBase),
                    Math.exp(interval.getLeft() * logBase),
                    interval.isRightOpen(), interval.isLeftOpen());
        }
    }

    @Override
    protected Interval toInner(Domain domain) {
        Interval interval = (Interval) domain;
        if (logBase > 0) {
            return new Interval(
                    Math.log(interval.getLeft()) / logBase,
                    Math.log(interval.getRight()) / logBase,
                    interval.isLeftOpen(), interval.isRightOpen());
        } else {
            // Inverse of fromInner: the log in the base of each endpoint, swapped in the same way
            // when the base is below 1.
            return new Interval(
                    Math.log(interval.getRight()) / logBase,
                    Math.log(interval.getLeft()) / logBase,
                    interval.isRightOpen(), interval.isLeftOpen());
        }
    }
}
