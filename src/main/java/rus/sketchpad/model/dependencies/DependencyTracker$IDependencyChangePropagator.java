/*
 * Strategy for how a tracker passes a dependency change on to others.
 */
package rus.sketchpad.model.dependencies;

import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;

interface DependencyTracker$IDependencyChangePropagator {
	
	public void propagateDependencyChange(DependencyChangedEvent event);
}
