/*
 * What a model object implements to get a tracker: parent lookup plus invalidation callbacks.
 */
package rus.sketchpad.model.dependencies;

public interface IDependencyTrackerUser extends IDependencyFinder, HierarchyInvalidationListener {
}
