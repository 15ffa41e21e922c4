/*
 * Immutable record of one change: type, data and depth. The depth is the receiver's chain level
 * where the data applies, 0 for a direct child and one more per forwarding hop.
 */
package rus.sketchpad.model.dependencies.events;

import rus.sketchpad.model.dependencies.DependencyType;

public class DependencyChangedEvent {
  
  protected final DependencyType dependencyType;
  protected final EventData eventData;
  protected final int depth;

  public DependencyChangedEvent(DependencyType depType, EventData evData, int depth) {
    this.dependencyType = depType;
    this.eventData = evData;
    this.depth = depth;
  }
  
  public DependencyType getDependencyType() {
    return this.dependencyType;
  }
  
  public EventData getEventData() {
    return this.eventData;
  }
  
  public int getDepth() {
    return this.depth;
  }
}
