/*
 * Selects the x in [-1, 1] whose arccosine lies in the target, and always adds every x outside
 * [-1, 1] through the extra relation; MonotoneTransform applies the two mappings.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class Cosine extends MonotoneTransform {
    private static final Interval DOMAIN = Interval.of(-1,1);
    private static final IntervalRelation RANGE = UnionPreimage.unionOf(
            Interval.lessThan(-1),
            Interval.greaterThan(1));

    public Cosine(IntervalRelation target) {
        super(target, DOMAIN, RANGE);
    }

    protected Interval fromInner(Domain domain) {
        Interval i = (Interval) domain;
        return new Interval(
                Math.cos(i.getRight()), Math.cos(i.getLeft()),
                i.isRightOpen(), i.isLeftOpen());
    }

    /**
     * acos is decreasing, so the ends and the open flags swap: [0, 1] becomes [0, π/2]. fromInner
     * undoes this with cos.
     */
    protected Interval toInner(Domain domain) {
        Interval i = (Interval) domain;

        return new Interval(
                Math.acos(i.getRight()), Math.acos(i.getLeft()),
                i.isRightOpen(), i.isLeftOpen());
    }
}
