/*
 * Monotone transform pairing tangent and atan endpoint by endpoint, with openness kept.
 * MonotoneTransform receives the all-reals relation and the empty set.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class TangentPreimage extends MonotoneTransform {

    public TangentPreimage(IntervalRelation inner) {
        super(inner, AllReals.INSTANCE, EmptySet.EMPTY);
    }

    @Override
    protected Interval fromInner(Domain domain) {
        Interval interval = (Interval) domain;
        return new Interval(Math.tan(interval.getLeft()), Math.tan(interval.getRight()),
                interval.isLeftOpen(), interval.isRightOpen());
    }

    @Override
    protected Interval toInner(Domain domain) {
        Interval i = (Interval) domain;
        return new Interval(Math.atan(i.getLeft()), Math.atan(i.getRight()),
                i.isLeftOpen(), i.isRightOpen());
    }
}
