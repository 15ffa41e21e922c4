/*
 * Checked exception that only passes its message to Exception.
 */
package rus.sketchpad.model.dependencies;

public class IncrementalDependencyUpdateNotSupportedException extends Exception {

	public IncrementalDependencyUpdateNotSupportedException(String message) {
		super(message);
	}
}
