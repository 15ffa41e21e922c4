/*
 * Selects the x for which base^x lies in the target relation. create settles the degenerate bases
 * itself; otherwise toInner maps a query x to exp(x·ln base), and fromInner maps the target's
 * pieces back through log_base.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class Logarithm extends MonotoneTransform {
    private final transient double logBase;

    /**
     * Base 1 gives 1 for every x, so the answer is either all reals or nothing, depending on
     * whether the target holds 1. Base e uses the constructor that skips Math.log.
     */
    public static IntervalRelation create(IntervalRelation target, double base) {
        if (base<0) {
            return EmptySet.EMPTY;
        } else if (base==0) {
            if (target.contains(Interval.point(0))) {
                return AllReals.INSTANCE;
            } else {
                return Interval.of(Double.NEGATIVE_INFINITY, 0);
            }
        } else if (base==1) {
            if (target.contains(Interval.point(1))) {
                return AllReals.INSTANCE;
            } else {
                return EmptySet.EMPTY;
            }
        } else if (base==Math.E) {
            return new Logarithm(target);
        } else {
            return new Logarithm(target, base);
        }
    }

    private Logarithm(IntervalRelation target, double base) {
        super(target);
        if (base<=0 || base==1) {
            throw new IllegalArgumentException("Base should be >=0 and !=1 but got "+base);
        }
        // Only ln(base) is stored. Bases below 1 make it negative, which turns both mappings
        // decreasing, so their ends swap.
        this.logBase = Math.log(base);
    }

    // natural logarithm: ln(e) = 1
    private Logarithm(IntervalRelation target) {
        super(target);
        this.logBase = 1.0;
    }

    protected Interval fromInner(Domain domain) {
        Interval i = (Interval) domain;
        if (logBase>0) {
            return new Interval(
                    Math.log(i.getLeft())/logBase, Math.log(i.getRight())/logBase,
                    i.isLeftOpen(), i.isRightOpen());
        } else {
            return new Interval(
                    Math.log(i.getRight())/logBase, Math.log(i.getLeft())/logBase,
                    i.isRightOpen(), i.isLeftOpen());
        }
    }

    protected Interval toInner(Domain domain) {
        Interval i = (Interval) domain;
        // With base 2, the query [0, 3] maps to [1, 8]. With base 0.5, [0, 3] maps to [0.125, 1]
        // with the open flags swapped.
        if (logBase>0) {
            return new Interval(
                    Math.exp(i.getLeft()*logBase), Math.exp(i.getRight()*logBase),
                    i.isLeftOpen(), i.isRightOpen());
        } else {
            return new Interval(
                    Math.exp(i.getRight()*logBase), Math.exp(i.getLeft()*logBase),
                    i.isRightOpen(), i.isLeftOpen());
        }
    }
}
