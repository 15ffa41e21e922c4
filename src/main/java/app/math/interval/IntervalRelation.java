/*
 * Set queries against a Domain: overlapping pieces, full containment, any overlap.
 */
package app.math.interval;

import interval.transform.Domain;

import java.util.List;

public interface IntervalRelation {
    List intersection(Domain c);

    boolean contains(Domain c);

    boolean intersects(Domain c);
}
