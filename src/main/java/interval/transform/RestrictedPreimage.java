/*
 * Limits an inner relation to a fixed interval: each query is first cut down to that interval, and
 * only the remainder goes to the inner relation.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;

import java.util.Collections;
import java.util.List;

public class RestrictedPreimage implements IntervalRelation {
    private final IntervalRelation inner;
    private final Interval domain;

    public RestrictedPreimage(IntervalRelation inner, Interval domain) {
        this.inner = inner;
        this.domain = domain;
    }

    public List intersection(Domain domain) {
        domain = ((Interval) domain).intersect(this.domain);
        // A null intersection means the query misses the fixed interval, so nothing qualifies.
        if (domain == null) {
            return Collections.EMPTY_LIST;
        }
        return inner.intersection(domain);
    }

    public boolean contains(Domain domain) {
        // Containment needs the whole query inside the fixed interval as well as in the inner
        // relation.
        if (!this.domain.contains(domain)) {
            return false;
        }
        return inner.contains(domain);
    }

    public boolean intersects(Domain domain) {
        domain = ((Interval) domain).intersect(this.domain);
        if (domain == null) {
            return false;
        }
        return inner.intersects(domain);
    }
}
