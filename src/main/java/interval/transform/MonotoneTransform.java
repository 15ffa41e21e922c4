/*
 * Computes the preimage of a target relation under a monotone mapping. The query is first cut by
 * source, the region where the mapping applies. Each piece goes through toInner and is intersected
 * with the target, and fromInner, reached through splitPreimage, maps the target's pieces back.
 * extra adds pieces that are always included.
 */
package interval.transform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.math.interval.Interval;
import app.math.interval.IntervalList;
import app.math.interval.IntervalRelation;

public abstract class MonotoneTransform implements IntervalRelation {
    protected final IntervalRelation target;
    protected final IntervalRelation source;
    protected final IntervalRelation extra;

    /**
     * By default the mapping applies everywhere and nothing is added unconditionally.
     */
    protected MonotoneTransform(IntervalRelation target) {
        this(target, AllReals.INSTANCE, EmptySet.EMPTY);
    }

    protected MonotoneTransform(IntervalRelation target, 
            IntervalRelation source, IntervalRelation extra) {
        this.target = target;
        this.source = source;
        this.extra = extra;
    }

    public List intersection(Domain intersectWith) {
        List sourceIntersection = source.intersection(intersectWith);
        List result = new ArrayList();
        for (Iterator it = sourceIntersection.iterator(); it.hasNext();) {
            Domain domain = (Domain) it.next();
            Interval inner = toInner(domain);
            List list = target.intersection(inner);

            for (Iterator it2 = list.iterator(); it2.hasNext();) {
                Domain interval = (Domain) it2.next();
                // splitPreimage can return more than one interval for even functions; those pieces
                // are clipped to the queried domain, where a mirrored one may not lie.
                Interval[] pieces = splitPreimage(interval);
                for (int k = 0; k < pieces.length; k++) {
                    // A lone mapped piece is added without clipping, so fromInner must map a piece
                    // of toInner(domain) back inside domain.
                    Interval piece = pieces.length == 1 ? pieces[k] : pieces[k].intersect((Interval) domain);
                    if (piece != null) {
                        result.add(piece);
                    }
                }
            }
        }
        result.addAll(extra.intersection(intersectWith));
        IntervalList.merge(result);
        return result;
    }

    public boolean contains(Domain preimageInterval) {
        if (extra.contains(preimageInterval)) return true;
        // When source covers only part of the query, the answer comes from the computed pieces,
        // and only the first returned piece is tested against the whole query.
        if (!source.contains(preimageInterval)) {
            List intersection = intersection(preimageInterval);
            if (intersection.isEmpty()) return false;
            return ((Domain) intersection.get(0)).contains(preimageInterval);
        } else {
            Interval inner = toInner(preimageInterval);
            return target.contains(inner);
        }
    }

    public boolean intersects(Domain domain) {
        if (extra.intersects(domain)) return true;
        // A query that lies wholly inside source is mapped once. Otherwise each source piece is
        // mapped and tested until one meets the target.
        if (source.contains(domain)) {
            Interval inner = toInner(domain);
            return target.intersects(inner);
        }
        List intersection = source.intersection(domain);
        for (Iterator it = intersection.iterator(); it.hasNext(); ) {
            Domain sub = (Domain) it.next();
            Interval inner = toInner(sub);
            if (target.intersects(inner)) {
                return true;
            }
        }
        return false;
    }
    
    protected abstract Interval fromInner(Domain domain);

    /**
     * A monotone mapping gives exactly one preimage piece for each target piece.
     */
    protected Interval[] splitPreimage(Domain domain) {
        return new Interval[] {
                fromInner(domain)
        };
    }

    protected abstract Interval toInner(Domain domain);
}
