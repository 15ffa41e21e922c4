/*
 * Selects the x for which x / scale lies in the target: toInner divides query pieces by scale, and
 * fromInner multiplies the target's pieces back.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

public class Scaling extends MonotoneTransform {
    private final double scale;

    public Scaling(IntervalRelation target, double scale) {
        super(target);
        this.scale = scale;
    }

    protected Interval fromInner(Domain domain) {
        return ((Interval) domain).scale(scale);
    }

    protected Interval toInner(Domain domain) {
        return ((Interval) domain).scale(1/scale);
    }
}
