/*
 * Forwards a dependency change to neighbours. It takes the direct-parent and indirect-child sets
 * from the tracker's map, wraps the incoming event data in a new indirect-child event, and hands
 * that event to each user in both sets, parents first.
 */
package rus.sketchpad.model.dependencies;

import java.util.HashSet;

import org.apache.commons.collections.iterators.IteratorChain;

import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;
import rus.sketchpad.model.dependencies.events.EventData;

class DependencyTracker$1 implements DependencyTracker$IDependencyChangePropagator {
	
	private final DependencyTracker tracker;
	
	DependencyTracker$1(DependencyTracker tracker) {
		this.tracker = tracker;
	}

	public void propagateDependencyChange(DependencyChangedEvent event) {
		EventData eventData = event.getEventData();
		// Both types must have a set in the map; a user found in both sets is notified twice.
		HashSet directParents = (HashSet) DependencyTracker._access$000(tracker).get(DependencyType.DEPENDENCY_TYPE_DIRECT_PARENT);
		HashSet indirectChildren = (HashSet) DependencyTracker._access$000(tracker).get(DependencyType.DEPENDENCY_TYPE_INDIRECT_CHILD);
		
		// The same event instance reaches every recipient.
		DependencyChangedEvent indirectDependencyEvent =
			new DependencyChangedEvent(DependencyType.DEPENDENCY_TYPE_INDIRECT_CHILD,
					eventData);
		
		IteratorChain iteratorChain = new IteratorChain();
		iteratorChain.addIterator(directParents.iterator());
		iteratorChain.addIterator(indirectChildren.iterator());
		
		while (iteratorChain.hasNext()) {
			IDependencyTrackerUser user = (IDependencyTrackerUser) iteratorChain.next();
			user.getDependencyTracker().dependencyChanged(indirectDependencyEvent);
		}
	}
	
}
