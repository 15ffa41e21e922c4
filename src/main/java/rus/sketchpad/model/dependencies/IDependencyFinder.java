/*
 * Supplies an object's direct parents for one dependency type.
 */
package rus.sketchpad.model.dependencies;

import java.util.Collection;

public interface IDependencyFinder {
  public Collection getParents(DependencyType withType);
}
