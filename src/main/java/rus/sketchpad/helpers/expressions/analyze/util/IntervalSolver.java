package rus.sketchpad.helpers.expressions.analyze.util;

import app.domain.Domain;
import app.domain.EmptyDomain;
import app.domain.Interval;
import app.domain.IntervalDomain;
import rus.sketchpad.helpers.expressions.analyze.algorithms.IntervalIntersection;

/**
 * Finds the part of a domain (or of an interval) that lies within given bounds.
 */
public final class IntervalSolver {

    private IntervalSolver() {
    }

    public static Domain solve(Interval interval, Interval bounds) {
        // Disjoint inputs give EmptyDomain; intersect is only called on overlapping intervals.
        if (!interval.intersects(bounds)) {
            return EmptyDomain.INSTANCE;
        }
        return IntervalDomain.of(interval.intersect(bounds));
    }

    public static Domain solve(Domain domain, Interval bounds) {
        // bounds is passed both as the second domain and as the last argument.
        return IntervalIntersection.intersect(domain, IntervalDomain.of(bounds), bounds);
    }
}
