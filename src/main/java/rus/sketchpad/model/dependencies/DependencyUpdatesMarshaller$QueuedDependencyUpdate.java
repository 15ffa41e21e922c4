/*
 * Immutable pair of tracker and type, queued until the marshaller asks that tracker to
 * recalculate.
 */
package rus.sketchpad.model.dependencies;

class DependencyUpdatesMarshaller$QueuedDependencyUpdate {

	final DependencyTracker tracker;
	final DependencyType type;
	
	DependencyUpdatesMarshaller$QueuedDependencyUpdate(DependencyTracker tracker, DependencyType type) {
		this.tracker = tracker;
		this.type = type;
	}
}
