/*
 * Monotone transform for negation: both directions map an interval through negate, since changing
 * sign twice gives back the original.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class IdentityPreimage extends MonotoneTransform {

    public IdentityPreimage(IntervalRelation inner) {
        super(inner);
    }

    @Override
    protected Interval fromInner(Domain domain) {
        return ((Interval) domain).negate();
    }

    @Override
    protected Interval toInner(Domain domain) {
        return ((Interval) domain).negate();
    }
}
