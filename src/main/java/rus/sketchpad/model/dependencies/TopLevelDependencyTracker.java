/*
 * Hands out one tracker per user, created on the first request and then reused; creating one
 * registers it with the user's parents at once.
 */
package rus.sketchpad.model.dependencies;

import java.util.HashMap;
import java.util.Map;

public class TopLevelDependencyTracker {
  private Map trackers = new HashMap();
  
  public IDependencyTracker getDependencyTrackerFor(IDependencyTrackerUser user) {
    if (trackers.containsKey(user)) {
      return (IDependencyTracker)trackers.get(user);
    }
    DefaultDependencyTracker tracker = new DefaultDependencyTracker(user);
    trackers.put(user, tracker);
    return tracker;
  }
}
