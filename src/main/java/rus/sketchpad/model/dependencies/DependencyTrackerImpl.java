/*
 * Keeps dependency links between trackers for each type, in both directions, and answers who
 * depends on whom from lazily built chains. addDependency and removeDependency update the master
 * and dependent sets first. They then attach or detach this tracker's chain under the master's and
 * walk upward with refreshMasters, so every chain above sees the change. getDependencies,
 * forEachDependency and propagateInvalidation all read the leaves of this tracker's own chain. The
 * addDependent and removeDependent overloads hand the work to the dependent's own addDependency or
 * removeDependency.
 */
package rus.sketchpad.model.dependencies;

import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default tracker: per type, a chain (from DependencyChainFactory) rooted at this tracker with the
 * chains of its direct dependents attached at grade 1, so the chain's leaves are all trackers that
 * depend on this one. Direct links are kept too, to refresh the chains above when a link changes.
 */
public class DependencyTrackerImpl implements DependencyTracker {
	private static final Log log = LogFactory.getLog(DependencyTrackerImpl.class);

	private final DependencyTrackable owner;
	private final Map<DependencyType, IDependencyChain> chains = new EnumMap<DependencyType, IDependencyChain>(DependencyType.class);
	/** trackers this one depends on */
	private final Map<DependencyType, Set<DependencyTrackerImpl>> masters = new EnumMap<DependencyType, Set<DependencyTrackerImpl>>(DependencyType.class);
	/** trackers depending directly on this one */
	private final Map<DependencyType, Set<DependencyTrackerImpl>> dependents = new EnumMap<DependencyType, Set<DependencyTrackerImpl>>(DependencyType.class);

	public DependencyTrackerImpl(DependencyTrackable owner) {
		this.owner = owner;
	}

	public DependencyTrackable getImpersonatedObject() {
		return owner;
	}

	/**
	 * A type that was never linked still gets a chain on first use, holding only this tracker.
	 */
	private IDependencyChain chain(DependencyType type) {
		IDependencyChain chain = chains.get(type);
		if (chain == null) {
			chain = DependencyChainFactory.createChain(this);
			chains.put(type, chain);
		}
		return chain;
	}

	/**
	 * LinkedHashSet keeps insertion order, so masters are refreshed and printed in the order they
	 * were added.
	 */
	private static Set<DependencyTrackerImpl> links(Map<DependencyType, Set<DependencyTrackerImpl>> map, DependencyType type) {
		Set<DependencyTrackerImpl> set = map.get(type);
		if (set == null) {
			set = new LinkedHashSet<DependencyTrackerImpl>(4);
			map.put(type, set);
		}
		return set;
	}

	/**
	 * Links reach into the other tracker's private maps and chains, so any other tracker type is
	 * refused, and so is null.
	 */
	private static DependencyTrackerImpl impl(DependencyTracker tracker) {
		if (tracker instanceof DependencyTrackerImpl) return (DependencyTrackerImpl) tracker;
		throw new IllegalArgumentException("Unsupported tracker: " + tracker);
	}

	public void addDependency(DependencyType type, DependencyTracker master) {
		DependencyTrackerImpl m = impl(master);
		// Self-links and repeated links are ignored without a warning.
		if (m == this) return;
		if (links(masters, type).contains(m)) return;
		// chains can't hold cycles: master already depending on this one is refused
		if (chain(type).doesContainLeaf(m)) {
			log.warn("Dependency cycle refused: " + type + " " + this + " -> " + m);
			return;
		}
		// For example, B depending on A puts A in B's masters and B in A's dependents, and hangs
		// B's chain under A's at grade 1.
		links(masters, type).add(m);
		links(m.dependents, type).add(this);
		m.chain(type).attachChainAtGrade(chain(type), 1);
		// The walk starts at the master, whose leaves just changed; the fresh visited set lets
		// each tracker refresh once even when several paths reach it.
		m.refreshMasters(type, new HashSet<DependencyTrackerImpl>());
	}

	public void removeDependency(DependencyType type, DependencyTracker master) {
		DependencyTrackerImpl m = impl(master);
		// A link that was never made returns here, leaving both sides untouched.
		if (!links(masters, type).remove(m)) return;
		links(m.dependents, type).remove(this);
		m.chain(type).detachChainAtGrade(chain(type), 1);
		m.refreshMasters(type, new HashSet<DependencyTrackerImpl>());
	}

	/**
	 * Chains cache their leaves; the chains of everything this tracker depends on are re-linked so
	 * that they see the changed leaves of this one.
	 */
	private void refreshMasters(DependencyType type, Set<DependencyTrackerImpl> visited) {
		if (!visited.add(this)) return;
		// lets a chain run its queued changes before others copy it
		chain(type).getLeaves();
		// With C depending on B and B on A, refreshing B re-links B's chain into A's, then
		// refreshes A, which has no masters and stops.
		for (DependencyTrackerImpl m : new ArrayList<DependencyTrackerImpl>(links(masters, type))) {
			IDependencyChain mc = m.chain(type);
			mc.detachChainAtGrade(chain(type), 1);
			mc.attachChainAtGrade(chain(type), 1);
			m.refreshMasters(type, visited);
		}
	}

	public void dependOn(DependencyType type, DependencyTracker master) {
		addDependency(type, master);
	}

	/**
	 * Only direct links count, compared by reference; unlike addDependency, a tracker of another
	 * type just gives false.
	 */
	public boolean containsDependency(DependencyType type, DependencyTracker master) {
		Set<DependencyTrackerImpl> set = masters.get(type);
		return set != null && set.contains(master);
	}

	/**
	 * The link is made from the dependent's side, so the self, duplicate and cycle checks of
	 * addDependency apply.
	 */
	public void addDependent(DependencyType type, DependencyTracker dependent) {
		dependent.addDependency(type, this);
	}

	public void addDependent(DependencyType type, DependencyTrackable dependent) {
		addDependent(type, dependent.getDependencyTracker());
	}

	public void removeDependent(DependencyType type, DependencyTracker dependent) {
		dependent.removeDependency(type, this);
	}

	public void removeDependent(DependencyType type, DependencyTrackable dependent) {
		removeDependent(type, dependent.getDependencyTracker());
	}

	public Collection<DependencyTracker> getDependencies(DependencyType type) {
		Set<DependencyTrackerImpl> direct = dependents.get(type);
		// Nothing depends directly, so the chain is not even created; otherwise every leaf,
		// indirect dependents included, minus this tracker, which its own chain holds.
		if (direct == null || direct.isEmpty()) return Collections.emptyList();
		List<DependencyTracker> result = new ArrayList<DependencyTracker>();
		for (Iterator it = chain(type).getLeaves().iterator(); it.hasNext();) {
			DependencyTracker leaf = (DependencyTracker) it.next();
			if (leaf != this) result.add(leaf);
		}
		return result;
	}

	public Collection<DependencyTracker> getDependenciesOfType(DependencyType type) {
		return getDependencies(type);
	}

	public void forEachDependency(DependencyType type, TObjectProcedure procedure) {
		for (DependencyTracker tracker : getDependencies(type)) {
			// Stops at the first tracker for which the procedure returns false.
			if (!procedure.execute(tracker)) return;
		}
	}

	public void propagateInvalidation(DependencyType type, Object parameter) {
		for (DependencyTracker tracker : getDependencies(type)) {
			DependencyTrackable target = tracker.getImpersonatedObject();
			// Each owner is told this tracker is the source; leaves without an owner are skipped.
			if (target != null) target.hierarchyInvalidated(type, this, parameter);
		}
	}

	public void markChanged(DependencyType type, Object parameter) {
		propagateInvalidation(type, parameter);
	}

	public void dumpDependencies() {
		StringBuilder sb = new StringBuilder("Dependency tracker for ").append(owner).append('\n');
		for (Iterator it = DependencyType.getTypesList().iterator(); it.hasNext();) {
			DependencyType type = (DependencyType) it.next();
			// Reading the masters creates an empty set for each type not used yet.
			sb.append("  ").append(type).append(": depends on ").append(links(masters, type))
					.append("; dependencies ").append(getDependencies(type)).append('\n');
		}
		System.out.println(sb);
	}

	@Override
	public String toString() {
		return String.valueOf(owner);
	}
}
