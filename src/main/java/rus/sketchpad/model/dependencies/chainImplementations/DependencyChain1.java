/*
 * Keeps the same cached leaf set as the array-based chain, but holds child chains in a list of
 * per-grade lists, with one shared enumeration per grade. Index 0 of the grade lists is null, and
 * its enumeration yields only the root. Higher grades are added on demand with the shared empty
 * enumeration. Attach merges leaves at once when both chains are current and otherwise marks this
 * chain stale. Detach marks it stale, and leaf queries rebuild from the root plus the grade-1
 * children.
 */
package rus.sketchpad.model.dependencies.chainImplementations;

import gnu.trove.THashSet;
import gnu.trove.TObjectProcedure;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import rus.sketchpad.model.dependencies.IDependencyChain;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.ResettableEnumeration;

/**
 * THIS CLASS WORKS ONLY FOR 2 !!!
 * 
 * At this moment no leaf enumeration is supported. Only set of leaves.
 * 
 */

public class DependencyChain1 implements IDependencyChain
{
	private final DependencyTracker root;
	/**
	 * Element g is the list of chains attached at grade g; element 0 is null rather than a list.
	 */
	private ArrayList chainsByGrade;
	/**
	 * Parallel to chainsByGrade: one reusable enumeration per grade, which enumerateLeavesAtGrade
	 * resets and returns.
	 */
	private ArrayList enumerationsByGrade;
	private final THashSet leaves = new THashSet();
	private final Set leavesView = Collections.unmodifiableSet(leaves);
	private boolean upToDate;

	public DependencyChain1(DependencyTracker root) {
		this.root = root;
		chainsByGrade = new ArrayList(0);
		enumerationsByGrade = new ArrayList(0);
		chainsByGrade.add(null);
		// Grade 0 enumerates just the root tracker.
		enumerationsByGrade.add(new ResettableEnumeration.SingleElementEnumeration(root));
		for (int i = 1; i < 0; i++) {
			chainsByGrade.add(new ArrayList(0));
			enumerationsByGrade.add(EmptyLeafEnumeration.getInstance(i));
		}
		leaves.add(root);
		upToDate = true;
	}

	public Set getLeaves() {
		if (!upToDate) recomputeLeaves();
		return leavesView;
	}

	public void forEachLeaves(final TObjectProcedure proc) {
		if (!upToDate) recomputeLeaves();
		leaves.forEach(proc);
	}

	public boolean doesContainLeaf(DependencyTracker leaf) {
		if (!upToDate) recomputeLeaves();
		return leaves.contains(leaf);
	}

	public Enumeration getLeavesAtGrade(int grade) {
		return enumerateLeavesAtGrade(grade);
	}
	
	public Enumeration getLeavesAtGrade1() {
		return getLeavesAtGrade(1);
	}

	public void attachChainAtGrade(IDependencyChain chain, int grade) {
		DependencyChain1 c = (DependencyChain1)chain;
		if (grade >= chainsByGrade.size()) ensureGrades(grade + 1);
		((ArrayList)chainsByGrade.get(grade)).add(c);
		// Same merge rule as the array version: merge now only if both chains are current,
		// otherwise leave this chain stale or mark it stale.
		if (!c.upToDate) upToDate = false;
		else if (!upToDate) return;
		else leaves.addAll(c.leaves);
	}

	public void detachChainAtGrade(IDependencyChain chain, int grade) {
		if (grade < chainsByGrade.size()) {
			((ArrayList)chainsByGrade.get(grade)).remove(chain);
			upToDate = false;
		}
	}

	private ResettableEnumeration enumerateLeavesAtGrade(int grade) {
		// Grades above 1 are rejected before any list is grown.
		if (grade > 1) {
			throw new UnsupportedOperationException("Grades more then 1 not implemented yet");
		}
		// Asking for grade 1 on a fresh chain first adds the grade-1 list and its enumeration.
		if (grade >= chainsByGrade.size()) ensureGrades(grade + 1);
		ResettableEnumeration enu = (ResettableEnumeration)enumerationsByGrade.get(grade);
		// The same object is reset and returned on each call, so callers share one position and a
		// new call restarts an earlier caller's pass.
		enu.reset();
		return enu;
	}

	private void ensureGrades(int newLimit) {
		// Both lists grow together, so enumerationsByGrade.get(g) exists whenever
		// chainsByGrade.get(g) does.
		int i = chainsByGrade.size();
		while (i < newLimit) {
			chainsByGrade.add(new ArrayList(0));
			enumerationsByGrade.add(EmptyLeafEnumeration.getInstance(i));
			i++;
		}
	}
	
	public String toString() {
		return super.toString();
	}


	public void print(PrintStream stream) {
		stream.println(toString());
	}
	
	private void recomputeLeaves() {
		leaves.clear();
		leaves.add(root);
		// Each grade-1 child refreshes itself in getLeaves before its leaves are copied here.
		for (Iterator ex2s = ((ArrayList)chainsByGrade.get(1)).iterator(); ex2s.hasNext();) {
			leaves.addAll(((DependencyChain1)ex2s.next()).getLeaves());
		}
		upToDate = true;
	}

	private static class EmptyLeafEnumeration implements ResettableEnumeration {
		/**
		 * One shared instance; getInstance ignores the grade it is given.
		 */
		private static final EmptyLeafEnumeration INSTANCE = new EmptyLeafEnumeration(-1);
		public static EmptyLeafEnumeration getInstance(int grade) {
			return INSTANCE;
		}
		public EmptyLeafEnumeration(int singletonGrade) {}
		public void reset() {
			throw new UnsupportedOperationException("Not implemented yet");
		}
		public boolean hasMoreElements() {
			throw new UnsupportedOperationException("Not implemented yet");
		}
		public DependencyTracker nextElement() {
			throw new UnsupportedOperationException("Not implemented yet");
		}
	}
}
