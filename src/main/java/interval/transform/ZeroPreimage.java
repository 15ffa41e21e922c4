/*
 * Selects the x whose absolute value lies in the inner relation. The constructor fetches the inner
 * relation's non-negative pieces once, and intersection clips each piece and its negation to the
 * query and then merges them.
 */
package interval.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

public class ZeroPreimage extends IntervalList {
    public static final Interval ZERO = Interval.atLeast(0);
    private final List zeroPreimages;

    public ZeroPreimage(IntervalRelation inner) {
        super(inner);
        this.zeroPreimages = inner.intersection(ZERO);
    }

    public List intersection(Domain intersectWith) {
        Interval domain = (Interval) intersectWith;
        if (zeroPreimages.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        List result = new ArrayList();
        for (Iterator it = zeroPreimages.iterator(); it.hasNext();) {
            Interval preimage = (Interval) it.next();
            // Both the piece and its negation are added where they meet the domain, covering +x and -x.
            if (preimage.intersects(domain)) {
                Interval positivePreimage = preimage.intersect(domain);
                result.add(positivePreimage);
            }
            // Example: the piece [1, 2] with the query [-1.5, 5] gives [1, 2] and [-1.5, -1]. A
            // piece that starts at 0 overlaps its negation at 0, and merge receives both copies.
            Interval negativePreimage = preimage.negate();
            if (negativePreimage.intersects(domain)) {
                result.add(negativePreimage.intersect(domain));
            }
        }
        merge(result);
        return result;
    }
}
