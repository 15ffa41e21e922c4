/*
 * Checks how DefaultDependencyTracker reports dependencies by order. In a three-link chain of
 * trackers, order 1 gives the parents and order 2 gives the grandparents.
 */
package rus.sketchpad.model.dependencies;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

/** Job: a tracker's dependencies by order: order 1 the direct parents, order 2 theirs. */
public class DefaultDependencyTrackerTest {
    /**
     * Builds a tracker whose user reports the given parents for every dependency type and ignores
     * invalidation.
     */
    private static IDependencyTracker tracker(final IDependencyTracker... parents) {
        return new DefaultDependencyTracker(new IDependencyTrackerUser() {
            public Collection getParents(DependencyType type) {
                return Arrays.asList(parents);
            }

            public void hierarchyInvalidated(DependencyType type) {
            }
        });
    }

    @Test
    public void orderOneGivesTheParentsAndOrderTwoTheGrandparents() {
        IDependencyTracker grandparent = tracker();
        IDependencyTracker parent = tracker(grandparent);
        IDependencyTracker child = tracker(parent);
        // Copying the result into an ArrayList lets it be compared with a list, whatever
        // collection the tracker returns.
        assertEquals(Collections.singletonList(parent), new ArrayList(child.getDependencies(DependencyType.SMART, 1)));
        // Order 2 gives only the grandparent; the parent does not appear at that order.
        assertEquals(Collections.singletonList(grandparent), new ArrayList(child.getDependencies(DependencyType.SMART, 2)));
    }
}
