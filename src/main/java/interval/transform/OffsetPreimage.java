/*
 * Monotone transform for a fixed offset: fromInner calls shift with the offset and toInner calls
 * it with the negative, so each undoes the other.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class OffsetPreimage extends MonotoneTransform {
    private final double offset;

    public OffsetPreimage(IntervalRelation inner, double offset) {
        super(inner);
        this.offset = offset;
    }

    @Override
    protected Interval fromInner(Domain domain) {
        return ((Interval) domain).shift(offset);
    }

    @Override
    protected Interval toInner(Domain domain) {
        return ((Interval) domain).shift(-offset);
    }
}
