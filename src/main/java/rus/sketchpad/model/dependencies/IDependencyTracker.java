/*
 * Combines the user and listener roles with ancestor queries by distance, by membership or all at
 * once, plus invalidation and debug printing.
 */
package rus.sketchpad.model.dependencies;

import java.util.Collection;

public interface IDependencyTracker extends IDependencyTrackerUser, DependencyListener {
  public Collection getDependencies(DependencyType withType, int order);
  public boolean doesDependOn(DependencyType withType, IDependencyTracker reference);

  public Collection getDependenciesOfType(DependencyType type);
  
  public void fireHierarchyInvalidation(DependencyType type);
  
  public void dumpDependencies();
}
