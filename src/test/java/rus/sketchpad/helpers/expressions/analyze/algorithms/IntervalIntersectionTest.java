/*
 * Both domains repeat with period 2, so they overlap on [0.5, 1] + 2k; inside [-0.5, 5] that gives
 * [0.5, 1], [2.5, 3] and [4.5, 5], three intervals, the last one ending at the bound 5.
 */
package rus.sketchpad.helpers.expressions.analyze.algorithms;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import app.domain.Domain;
import app.domain.Interval;
import app.domain.PeriodicDomain;

/**
 * The intersection of two periodic domains ends at the given bounds.
 */
public class IntervalIntersectionTest {

    @Test
    public void periodicDomainsEndAtBounds() {
        Domain left = PeriodicDomain.create(Interval.closed(0, 1, 1e-9), 2, 1e-9);
        Domain right = PeriodicDomain.create(Interval.closed(0.5, 1.5, 1e-9), 2, 1e-9);
        List intervals = ElementCollector.collectAll(IntervalIntersection.intersect(left, right, Interval.closed(-0.5, 5, 1e-9)));
        assertEquals(3, intervals.size());
        assertEquals(Interval.closed(4.5, 5, 1e-9), intervals.get(2));
    }
}
