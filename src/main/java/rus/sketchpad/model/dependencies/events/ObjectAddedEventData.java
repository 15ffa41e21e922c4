/*
 * Carries the chain to attach; one instance travels to every descendant, each copying its entries
 * into its own levels.
 */
package rus.sketchpad.model.dependencies.events;

import rus.sketchpad.model.dependencies.DependenciesChain;

public class ObjectAddedEventData extends EventData {
  
  private final DependenciesChain dependencies;
  
  public ObjectAddedEventData(DependenciesChain withDependencies) {
    this.dependencies = withDependencies;
  }
  
  public DependenciesChain getAddedDependencies() {
    return this.dependencies;
  }

}
