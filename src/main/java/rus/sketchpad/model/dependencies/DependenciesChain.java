/*
 * Stores trackers in numbered levels by distance, plus a set of every tracker at any level for
 * membership tests. Chains combine by shifting one chain's levels down by a given depth and
 * appending them to, or removing them from, the matching levels of another. maxDepth always equals
 * the number of level lists: ensureDepth adds empty levels, and trim removes empty ones only from
 * the end, after a detach.
 */
package rus.sketchpad.model.dependencies;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class DependenciesChain {
  /**
   * Levels are lists, not sets, so a tracker reached through two paths sits twice at one level.
   */
  private final List levels = new LinkedList();
  private final Set allTrackers = new HashSet();
  private final Set allTrackersView = Collections.unmodifiableSet(allTrackers);
  private int maxDepth = 0;
  
  public DependenciesChain() {
    
  }
  
  public DependenciesChain(int initialRanks) {
    ensureDepth(initialRanks);
  }
  
  public DependenciesChain(IDependencyTracker initialTracker, int initialRanks) {
    ensureDepth(initialRanks + 1);
    getNodesAtDepth(0, true).add(initialTracker);
    allTrackers.add(initialTracker);
  }
  
  public boolean isEmpty() {
    // A chain whose levels are all empty still counts as non-empty.
    return maxDepth == 0;
  }
  
  public int getMaxDepth() {
    return maxDepth;
  }
  
  /**
   * Live, read-only view: later attach or detach calls show through it.
   */
  public Set squeeze() {
    return allTrackersView;
  }
  
  public boolean contains(IDependencyTracker tracker) {
    return allTrackers.contains(tracker);
  }
  
  public Collection getNodes(int atDepth) {
    List nodes = getNodesAtDepth(atDepth, false);
    // A returned level view follows later changes to that level.
    if (nodes == null) return Collections.EMPTY_LIST;
    return Collections.unmodifiableCollection(nodes);
  }
  
  private List getNodesAtDepth(int depth, boolean create) {
    if (depth < maxDepth) {
      return (List)levels.get(depth);
    } else if (create) {
      ensureDepth(depth);
      return (List)levels.get(depth);
    } else {
      return null;
    }
  }
  
  public void attachChainAtDepth(DependenciesChain chain, int depth) {
    // Attaching a two-level chain at depth 1 to an empty chain makes three levels, leaves level 0
    // empty and fills levels 1 and 2.
    ensureDepth(depth + chain.getMaxDepth());
    for (int i = 0; i < chain.getMaxDepth(); ++i) {
      getNodesAtDepth(i + depth, true).addAll(chain.getNodesAtDepth(i, false));
    }
    allTrackers.addAll(chain.allTrackers);
  }
  
  public void detachChainAtDepth(DependenciesChain chain, int depth) {
    ensureDepth(depth + chain.getMaxDepth());
    for (int i = 0; i < chain.getMaxDepth(); ++i) {
      getNodesAtDepth(i + depth, true).removeAll(chain.getNodesAtDepth(i, false));
    }
    trim();
    // The set is rebuilt from what remains rather than subtracted from, because a removed tracker
    // may still sit at another level.
    allTrackers.clear();
    for (Iterator it = levels.iterator(); it.hasNext();) {
      List level = (List)it.next();
      allTrackers.addAll(level);
    }
  }
  
  private void ensureDepth(int depth) {
    // Only grows; a smaller depth changes nothing.
    while (this.maxDepth < depth) {
      levels.add(new LinkedList());
      ++this.maxDepth;
    }
  }
  
  private void trim() {
    // Trailing empty levels are dropped, so [A], [], [] becomes [A]; empty levels in between stay.
    while (this.maxDepth > 0 && ((List)levels.get(this.maxDepth - 1)).isEmpty()) {
      levels.remove(this.maxDepth - 1);
      --this.maxDepth;
    }
  }
  
  /**
   * Writes one line per level, in the same format as toString.
   */
  public void print(PrintStream out) {
    int depth = 0;
    for (Iterator it = levels.iterator(); it.hasNext();) {
      out.print("    " + depth + ": ");
      List trackers = (List)it.next();
      for (Iterator it2 = trackers.iterator(); it2.hasNext();) {
        IDependencyTracker tracker = (IDependencyTracker)it2.next();
        out.print(tracker + "; ");
      }
      out.println();
      ++depth;
    }
  }
  
  public String toString() {
    StringBuffer result = new StringBuffer();
    int depth = 0;
    for (Iterator it = levels.iterator(); it.hasNext();) {
      result.append("    ").append(depth).append(": ");
      List trackers = (List)it.next();
      for (Iterator it2 = trackers.iterator(); it2.hasNext();) {
        IDependencyTracker tracker = (IDependencyTracker)it2.next();
        result.append(tracker).append("; ");
      }
      result.append("\n");
      ++depth;
    }
    return result.toString();
  }
}
