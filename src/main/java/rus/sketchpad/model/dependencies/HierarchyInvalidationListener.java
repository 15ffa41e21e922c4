/*
 * Callback telling an object that one type's dependency hierarchy was invalidated.
 */
package rus.sketchpad.model.dependencies;

public interface HierarchyInvalidationListener {
  public void hierarchyInvalidated(DependencyType type);
}
