/*
 * Pairs a replaced tracker with its replacement. The constructor is package-private, so only the
 * events package creates one; DefaultDependencyTracker forwards it without changing its own chain.
 */
package rus.sketchpad.model.dependencies.events;

import rus.sketchpad.model.dependencies.IDependencyTracker;

public class ObjectReplacedEventData extends EventData {
  private final IDependencyTracker replaced;
  private final IDependencyTracker replacedBy;

  ObjectReplacedEventData(IDependencyTracker replaced, IDependencyTracker replacedBy) {
    this.replaced = replaced;
    this.replacedBy = replacedBy;
  }
  
  public IDependencyTracker getReplacedObject() {
    return this.replaced;
  }
  
  public IDependencyTracker getReplacedBy() {
    return this.replacedBy;
  }
}
