package rus.sketchpad.model.dependencies;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;

/**
 * DependencyTracker keeps the dependency data of an object: one dependency set per dependency type.
 * 
 * <p>Dependency sets are updated incrementally on DependencyChangedEvents through the updateDependency
 * callback of the IDependencyTrackerUser. If the incremental update is not supported, a full recalculation
 * of the dependency is enqueued with the IDependencyUpdatesMarshaller.</p>
 * <p>Changes of DEPENDENCY_TYPE_DIRECT_CHILD and DEPENDENCY_TYPE_INDIRECT_CHILD dependencies are propagated
 * as DEPENDENCY_TYPE_INDIRECT_CHILD changes to the trackers of the direct parents and indirect children.</p>
 */
public class DependencyTracker implements DependencyListener {

	/** Object whose dependencies are tracked; it performs the incremental updates and full recalculations. */
	private final IDependencyTrackerUser user;
	
	/** Each DependencyTracker uses an IDependencyUpdatesMarshaller to request separate recalculations for non-incrementally
	 * updatable dependencies. */
	private final IDependencyUpdatesMarshaller marshaller;

	/** Stores dependency type-dependency set mappings. */
	private final Map dependencySets;
	
	/**
	 * Only direct-child and indirect-child changes have a propagator; they share one instance.
	 */
	private final Map propagators = new HashMap();
	{
		DependencyTracker$IDependencyChangePropagator propagator = new DependencyTracker$1(this);
		propagators.put(DependencyType.DEPENDENCY_TYPE_DIRECT_CHILD, propagator);
		propagators.put(DependencyType.DEPENDENCY_TYPE_INDIRECT_CHILD, propagator);
	}
	
	/**
	 * All dependencies are initially empty. A full recalculation of each dependency type is enqueued with the marshaller.
	 */
	public DependencyTracker(IDependencyTrackerUser user, IDependencyUpdatesMarshaller marshaller) {
		this.user = user;
		this.marshaller = marshaller;
		dependencySets = new HashMap();
		
		/* Set empty sets for all dependency types */
		DependencyType[] dependencyTypes = DependencyType.getDependencyTypes(); 
		for (int i=0; i<dependencyTypes.length; i++) {
			// Every known type starts with an empty set, so lookups for a type never return null.
			dependencySets.put(dependencyTypes[i], new HashSet());
		}

		/* Recalculate all dependencies.
		 * We dont blindly call method user.recalculateDependency, because we don't know, what it would return. */
		for (int i=0; i<dependencyTypes.length; i++)
			marshaller.enqueueDependencyRecalculation(this, dependencyTypes[i]);
	}
	
	/**
	 * Updates the dependency set of the event's dependency type incrementally, or enqueues its recalculation if
	 * incremental update is not supported, and then propagates the change.
	 * @param event Dependency change event.
	 */
	public void dependencyChanged(DependencyChangedEvent event) {
		DependencyType dependencyType = event.getDependencyType();
		
		/* First update dependency values */
		try {
			// Assumes the event's type is one returned by getDependencyTypes.
			HashSet dependencies = (HashSet) dependencySets.get(dependencyType);
			HashSet newdependencies = user.updateDependency(dependencies, event);
			dependencySets.put(dependencyType, newdependencies);
		} catch (IncrementalDependencyUpdateNotSupportedException e) {
			// The old set stays in place until the queued recalculation runs.
			marshaller.enqueueDependencyRecalculation(this, event.getDependencyType());
		}
		
		/* After recalculation propagate dependency change to indirect dependencies */
		DependencyTracker$IDependencyChangePropagator propagator = (DependencyTracker$IDependencyChangePropagator) propagators.get(dependencyType);
		propagator.propagateDependencyChange(event);
}
	
	/**
	 * Replaces the dependency set of the given type with a fully recalculated one.
	 */
	public void recalculateDependency(DependencyType dependencyType) {
		HashSet set = user.recalculateDependency(dependencyType);
		dependencySets.put(dependencyType, set);
	}

	/**
	 * Exposes the live map, not a copy, to the propagator.
	 */
	static Map _access$000(DependencyTracker tracker) {
		return tracker.dependencySets;
	}

}
