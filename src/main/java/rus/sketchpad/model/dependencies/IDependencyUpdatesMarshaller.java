/*
 * Contract for buffering dependency recalculations between the start and end of an update
 * sequence.
 */
package rus.sketchpad.model.dependencies;

public interface IDependencyUpdatesMarshaller {

	public void beginUpdatesSequence();

	public void endUpdatesSequence();

	public abstract void enqueueDependencyRecalculation(
			DependencyTracker tracker, DependencyType type);

}
