/*
 * Collects recalculation requests as tracker and type pairs and drains them in insertion order,
 * calling recalculateDependency on each and then clearing the list.
 */
package rus.sketchpad.model.dependencies;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This marshaller represents simple queue storage, where DependencyTrackers put their recalculation requests.
 * 
 */
public class DependencyUpdatesMarshaller implements IDependencyUpdatesMarshaller {

	/**
	 * Starts true, so until beginUpdatesSequence is called, requests only pile up until
	 * endUpdatesSequence drains them.
	 */
	private boolean sequenceEnded = true;
	private List queue = new LinkedList();
	
	public void beginUpdatesSequence() {
		sequenceEnded = false;
	}
	
	public void endUpdatesSequence() {
		sequenceEnded = true;
		doDependenciesRecalculation();
	}
	
	public void enqueueDependencyRecalculation(DependencyTracker tracker, DependencyType type) {
		queue.add(new DependencyUpdatesMarshaller$QueuedDependencyUpdate(tracker, type));
		// While a sequence is open, each request drains the whole queue at once, including any
		// earlier leftovers.
		if (!sequenceEnded) {
			doDependenciesRecalculation();
		}
    }
	
	private void doDependenciesRecalculation() {
		Iterator iterator = queue.iterator();
		while (iterator.hasNext()) {
			DependencyUpdatesMarshaller$QueuedDependencyUpdate update = (DependencyUpdatesMarshaller$QueuedDependencyUpdate) iterator.next();
			update.tracker.recalculateDependency(update.type);
		}
		// If a recalculation throws, this is skipped and every entry, finished ones included,
		// stays queued for the next drain.
		queue.clear();		
	}
}
