/*
 * Keeps, for one user object and each dependency type, a chain of every tracker it depends on,
 * grouped by distance, plus a list of trackers that depend on it. Construction registers with each
 * parent from the user's getParents. The parent records the child and sends it an added event
 * carrying the parent's own ranked chain. Each tracker applies an event to its chain at the
 * event's depth, then forwards it to its children one level deeper, so a change ripples down to
 * every descendant. detach undoes the registration in both directions.
 */
package rus.sketchpad.model.dependencies;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;
import rus.sketchpad.model.dependencies.events.EventData;
import rus.sketchpad.model.dependencies.events.ObjectAddedEventData;
import rus.sketchpad.model.dependencies.events.ObjectRemovedEventData;

public class DefaultDependencyTracker implements IDependencyTracker {
  private final IDependencyTrackerUser user;
  /**
   * Per type, the ancestor chain: level 0 holds direct parents and level n holds trackers n + 1
   * steps up.
   */
  private final Map chainsByType = new HashMap();
  private final Map childrenByType = new HashMap();
  
  public DefaultDependencyTracker(IDependencyTrackerUser _user) {
    this.user = _user;
    for (Iterator it = DependencyType.getTypesList().iterator(); it.hasNext();) {
      DependencyType type = (DependencyType)it.next();
      // Both maps must hold this type before registering, because parent.addChild calls back into
      // dependencyChanged, which reads them.
      chainsByType.put(type, new DependenciesChain());
      childrenByType.put(type, new LinkedList());
      initializeDependencyLists(type);
    }
  }
  
  /**
   * For each type, unregisters from every parent and drops every child, so each child subtracts
   * this tracker's ranked chain from its own.
   */
  public void detach() {
    for (Iterator it = DependencyType.getTypesList().iterator(); it.hasNext();) {
      DependencyType type = (DependencyType)it.next();
      clearDependencyLists(type);
    }
  }
  
  private void initializeDependencyLists(DependencyType depType) {
    for (Iterator it = this.user.getParents(depType).iterator(); it.hasNext();) {
      IDependencyTracker parent = (IDependencyTracker)it.next();
      parent.addChild(depType, this);
    }
  }
  
  private void clearDependencyLists(DependencyType depType) {
    DependenciesChain parents = getChain(depType);
    if (!parents.isEmpty()) {
      Collection parentsNodes = parents.getNodes(0);
      // Level 0 is a live view that the removeChild callback changes while parents are visited, so
      // it is copied into a set first; a parent listed twice is visited once.
      for (Iterator it = new HashSet(parentsNodes).iterator(); it.hasNext();) {
        IDependencyTracker parent = (IDependencyTracker)it.next();
        parent.removeChild(depType, this);
      }
    }
    List children = (List)childrenByType.get(depType);
    // removeChild takes the child out of the list, so repeatedly taking the first entry visits
    // each child without iterating a changing list.
    while (!children.isEmpty()) {
      removeChild(depType, (IDependencyTracker)children.get(0));
    }
  }
  
  public void dependencyChanged(DependencyChangedEvent event) {
    DependencyType changedDepType = event.getDependencyType();
    EventData eventData = event.getEventData();
    int depth = event.getDepth();
    DependenciesChain dependencies = getChain(changedDepType);
    // The depth is 0 for a direct child, 1 for its children, and so on. Other event kinds leave
    // the chain unchanged but are still forwarded.
    if (eventData instanceof ObjectAddedEventData) {
      addDependencies(dependencies, ((ObjectAddedEventData)eventData).getAddedDependencies(), depth);
    } else if (eventData instanceof ObjectRemovedEventData) {
      subtractDependencies(dependencies, ((ObjectRemovedEventData)eventData).getRemovedDependencies(), depth);
    }
    List children = (List)childrenByType.get(changedDepType);
    // One event at depth + 1 is shared by all children and carries the same chain, so a grandchild
    // places the original parent at its level 1.
    DependencyChangedEvent childEvent = new DependencyChangedEvent(changedDepType, eventData, depth + 1);
    for (Iterator it = children.iterator(); it.hasNext();) {
      IDependencyTracker childTracker = (IDependencyTracker)it.next();
      childTracker.dependencyChanged(childEvent);
    }
  }
  
  public void addChild(DependencyType withType, IDependencyTracker child) {
    List children = (List)childrenByType.get(withType);
    children.add(child);
    // The new child at once receives this tracker and all its ancestors: if this chain's level 0
    // holds A, the child gains this tracker at level 0 and A at level 1.
    child.dependencyChanged(new DependencyChangedEvent(withType, new ObjectAddedEventData(getRankedDependencies(withType)), 0));
  }
  
  public void removeChild(DependencyType withType, IDependencyTracker child) {
    List children = (List)childrenByType.get(withType);
    children.remove(child);
    // The chain to subtract is rebuilt from this tracker's current ancestors, in the same shape
    // addChild sent.
    child.dependencyChanged(new DependencyChangedEvent(withType, new ObjectRemovedEventData(getRankedDependencies(withType)), 0));
  }
  
  private void addDependencies(DependenciesChain dependencies, DependenciesChain added, int rank) {
    dependencies.attachChainAtDepth(added, rank);
  }
  
  private void subtractDependencies(DependenciesChain dependencies, DependenciesChain removed, int rank) {
    dependencies.detachChainAtDepth(removed, rank);
  }
  
  public Collection getParents(DependencyType withType) {
    return this.user.getParents(withType);
  }

  /**
   * Order 0 is the user itself; order n reads chain level n - 1.
   */
  public Collection getDependencies(DependencyType withType, int order) {
    if (order == 0) {
      return Collections.singletonList((IDependencyTracker)this.user);
    }
    // Order 1 therefore gives direct parents; an order past the chain's depth gives an empty list.
    return getChain(withType).getNodes(order - 1);
  }
  
  /**
   * Puts this tracker at level 0 and shifts its own levels down by one, ready to attach to a child
   * at depth 0.
   */
  private DependenciesChain getRankedDependencies(DependencyType withType) {
    DependenciesChain chain = getChain(withType);
    DependenciesChain result = new DependenciesChain(this, chain.getMaxDepth() + 1);
    result.attachChainAtDepth(chain, 1);
    return result;
  }
  
  public boolean doesDependOn(DependencyType withType, IDependencyTracker ref) {
    // Checks all levels at once, so an ancestor at any distance counts.
    return getChain(withType).contains(ref);
  }
  
  public Collection getDependenciesOfType(DependencyType type) {
    // Read-only live view of all ancestors of the type, without duplicates or depth.
    return getChain(type).squeeze();
  }
  
  public void fireHierarchyInvalidation(DependencyType type) {
    DependenciesChain chain = getChain(type);
    // Only ancestors are notified, not children. The loop walks the live set, so targets must not
    // change this chain while it runs.
    for (Iterator it = chain.squeeze().iterator(); it.hasNext();) {
      IDependencyTracker target = (IDependencyTracker)it.next();
      target.hierarchyInvalidated(type);
    }
  }
  
  private DependenciesChain getChain(DependencyType withType) {
    return (DependenciesChain)chainsByType.get(withType);
  }
  
  public void hierarchyInvalidated(DependencyType withType) {
    // Forwarded to the user, which is how a descendant's fireHierarchyInvalidation reaches objects
    // above it.
    this.user.hierarchyInvalidated(withType);
  }
  
  /**
   * Prints to standard output each type's chain level by level, then each type's children.
   */
  public void dumpDependencies() {
    System.out.println("Dependency tracker for " + this.user);
    List knownTypes = DependencyType.getTypesList();
    System.out.println("Leaf of chains:");
    for (Iterator it = knownTypes.iterator(); it.hasNext();) {
      DependencyType type = (DependencyType)it.next();
      DependenciesChain chain = getChain(type);
      System.out.println("  " + type + ":");
      chain.print(System.out);
    }
    System.out.println("Root of chains:");
    for (Iterator it = knownTypes.iterator(); it.hasNext();) {
      DependencyType type = (DependencyType)it.next();
      List trackers = (List)childrenByType.get(type);
      System.out.print("  " + type + ": ");
      for (Iterator it2 = trackers.iterator(); it2.hasNext();) {
        IDependencyTracker t = (IDependencyTracker)it2.next();
        System.out.print(t + "; "); 
      }
      System.out.println();
    }
  }
  
  public String toString() {
    // Delegates to the user, so dumps and chain printouts show user objects.
    return this.user.toString();
  }
}
