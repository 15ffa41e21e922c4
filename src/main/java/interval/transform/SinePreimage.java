/*
 * Monotone transform pairing sine and asin endpoint by endpoint, with openness kept.
 * MonotoneTransform receives [-1, 1] and the values below -1 or above 1; asin is only defined
 * within [-1, 1].
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class SinePreimage extends MonotoneTransform {
    private final static Interval UNIT_INTERVAL = Interval.of(-1, 1);
    private final static IntervalRelation BOUNDARY_POINTS =
            UnionPreimage.unionOf(Interval.lessThan(-1), Interval.greaterThan(1));

    public SinePreimage(IntervalRelation inner) {
        super(inner, UNIT_INTERVAL, BOUNDARY_POINTS);
    }

    @Override
    protected Interval fromInner(Domain domain) {
        Interval interval = (Interval) domain;
        return new Interval(
                Math.sin(interval.getLeft()), Math.sin(interval.getRight()),
                interval.isLeftOpen(), interval.isRightOpen());
    }

    @Override
    protected Interval toInner(Domain domain) {
        Interval interval = (Interval) domain;
        return new Interval(
                Math.asin(interval.getLeft()), Math.asin(interval.getRight()),
                interval.isLeftOpen(), interval.isRightOpen());
    }
}
