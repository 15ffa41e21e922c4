package rus.sketchpad.model.dependencies;

import gnu.trove.TObjectProcedure;

import java.util.Collection;

/**
 * Keeps the dependency links of one DependencyTrackable, per DependencyType.
 * <p>x.addDependency(type, y) means that x depends on y: y.getDependencies(type) then holds x and,
 * transitively, whatever depends on x. Invalidations go from an object to its dependencies.</p>
 */
public interface DependencyTracker {

	/** the object that owns this tracker */
	public DependencyTrackable getImpersonatedObject();

	/** this tracker starts to depend on master */
	public void addDependency(DependencyType type, DependencyTracker master);

	public void removeDependency(DependencyType type, DependencyTracker master);

	/** same as addDependency */
	public void dependOn(DependencyType type, DependencyTracker master);

	/** same as addDependency */
	public default void addLink(DependencyType type, DependencyTracker master) {
		addDependency(type, master);
	}

	/** same as removeDependency */
	public default void removeLink(DependencyType type, DependencyTracker master) {
		removeDependency(type, master);
	}

	public boolean containsDependency(DependencyType type, DependencyTracker master);

	/** dependent starts to depend on this tracker */
	public void addDependent(DependencyType type, DependencyTracker dependent);

	public void addDependent(DependencyType type, DependencyTrackable dependent);

	public void removeDependent(DependencyType type, DependencyTracker dependent);

	public void removeDependent(DependencyType type, DependencyTrackable dependent);

	/**
	 * @return every tracker that depends on this one, directly or not (this one excluded)
	 */
	public Collection<DependencyTracker> getDependencies(DependencyType type);

	/** same as getDependencies */
	public Collection<DependencyTracker> getDependenciesOfType(DependencyType type);

	/** calls the procedure with each tracker of getDependencies(type) while it returns true */
	public void forEachDependency(DependencyType type, TObjectProcedure procedure);

	/** tells every dependency of the type that this tracker has changed */
	public void propagateInvalidation(DependencyType type, Object parameter);

	/** same as propagateInvalidation */
	public void markChanged(DependencyType type, Object parameter);

	public void dumpDependencies();
}
