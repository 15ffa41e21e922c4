package rus.sketchpad.model.dependencies;

/**
 * An object that owns a DependencyTracker and is told when a hierarchy it depends on changes.
 */
public interface DependencyTrackable {

	/**
	 * The tracker that keeps this object's links; addDependent and removeDependent reach it
	 * through here.
	 */
	public DependencyTracker getDependencyTracker();

	/**
	 * @param type type of the changed dependency
	 * @param source tracker where the change started
	 * @param parameter hint passed along with the change, may be null
	 */
	public void hierarchyInvalidated(DependencyType type, DependencyTracker source, Object parameter);
}
