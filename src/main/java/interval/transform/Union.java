/*
 * Combines two relations into their union. union chains any number of relations into left-nested
 * pairs, returning EMPTY for none and the sole argument itself for one.
 */
package interval.transform;

import java.util.ArrayList;
import java.util.List;

import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

public class Union implements IntervalRelation {
    private final IntervalRelation first;
    private final IntervalRelation second;

    public static IntervalRelation union(IntervalRelation ... relations) {
        if (relations.length==0) {
            return EmptySet.EMPTY;
        }
        IntervalRelation out = relations[0];
        for (int i = 1; i < relations.length; i++) {
            IntervalRelation relation = relations[i];
            out = new Union(out, relation);
        }
        return out;
    }
    
    public Union(IntervalRelation first, IntervalRelation second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Pieces from both sides are joined into one list and passed to IntervalList.merge.
     */
    public List intersection(Domain intersectWith) {
        List l1 = first.intersection(intersectWith);
        List l2 = second.intersection(intersectWith);
        List result = new ArrayList(l1.size()+l2.size());
        result.addAll(l1);
        result.addAll(l2);
        IntervalList.merge(result);
        return result;
    }

    /**
     * A query is contained only when a single returned piece covers it whole.
     */
    public boolean contains(Domain preimageInterval) {
        for (Domain interval : (List<Domain>) intersection(preimageInterval)) {
            if (interval.contains(preimageInterval)) {
                return true;
            }
        }
        return false;
    }

    /**
     * second is not consulted once first already meets the domain.
     */
    public boolean intersects(Domain domain) {
        return first.intersects(domain) || second.intersects(domain);
    }
}
