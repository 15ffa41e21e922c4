/*
 * Carries the chain to detach, built from the parent's current ranked chain when a child is
 * unregistered.
 */
package rus.sketchpad.model.dependencies.events;

import rus.sketchpad.model.dependencies.DependenciesChain;

public class ObjectRemovedEventData extends EventData {
  
  private final DependenciesChain dependencies;
  
  public ObjectRemovedEventData(DependenciesChain removedDependencies) {
    this.dependencies = removedDependencies;
  }
  
  public DependenciesChain getRemovedDependencies() {
    return this.dependencies;
  }
}
