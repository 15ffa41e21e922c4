/*
 * Declares how trackers pass changes along: receiving a change event, and registering or
 * unregistering a child for one dependency type.
 */
package rus.sketchpad.model.dependencies;

import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;

public interface DependencyListener {
  public void dependencyChanged(DependencyChangedEvent event);
  public void addChild(DependencyType withType, IDependencyTracker child);
  public void removeChild(DependencyType withType, IDependencyTracker child);
}
