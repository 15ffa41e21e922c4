/*
 * Keeps, for one root tracker, child chains grouped by grade and a cached set of leaves: the root
 * plus the leaves of the chains attached at grade 1. Attaching a chain does one of two things. It
 * merges the child's leaves into the cache at once, or it marks this chain stale when either side
 * is stale. Detaching always marks it stale. Every leaf query first rebuilds a stale cache by
 * calling each grade-1 child's getLeaves, so each child is refreshed before its leaves are copied.
 */
package rus.sketchpad.model.dependencies.chainImplementations;

import gnu.trove.THashSet;
import gnu.trove.TObjectProcedure;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import rus.sketchpad.model.dependencies.IDependencyChain;
import rus.sketchpad.model.dependencies.DependencyTracker;

/**
 * THIS CLASS WORKS ONLY FOR 2 !!!
 * 
 * At this moment no leaf enumeration is supported. Only set of leaves.
 * 
 */

public final class DependencyChain0 implements IDependencyChain
{
	private final DependencyTracker root;
	/**
	 * Row g holds the chains attached at grade g. Only the first gradeCounts[g] slots of a row are
	 * in use; the rest is spare capacity.
	 */
	private DependencyChain0[][] chainsByGrade;
	private int[] gradeCounts;
	/**
	 * Number of grade rows that exist; attaching at a grade at or above it grows both arrays
	 * first.
	 */
	private int gradeLimit;
	private final THashSet leaves = new THashSet();
	/**
	 * Read-only live view of leaves, returned by getLeaves so callers see later rebuilds through
	 * the same object.
	 */
	private final Set leavesView = Collections.unmodifiableSet(leaves);
	/**
	 * False when leaves may miss changes from attach or detach; every leaf query checks it and
	 * rebuilds lazily.
	 */
	private boolean upToDate;

	public DependencyChain0(DependencyTracker root) {
		this.root = root;
		chainsByGrade = new DependencyChain0[6][4];
		gradeCounts = new int[6];
		gradeLimit = 6;
		gradeCounts[0] = 1;
		for (int i = 1; i < 6; i++) {
			gradeCounts[i] = 0;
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
		throw new UnsupportedOperationException("Not implemented: deprecated API");
	}
	
	public Enumeration getLeavesAtGrade1() {
		return getLeavesAtGrade(1);
	}

	public void attachChainAtGrade(IDependencyChain chain, int grade) {
		DependencyChain0 c = (DependencyChain0)chain;
		if (grade >= gradeLimit) ensureGrades(grade + 1);
		// A full row grows to fit one more chain; e.g. a row of 4 with 4 in use grows to 4 +
		// ((5-4)/8+1)*8 = 12 slots.
		if (gradeCounts[grade] == chainsByGrade[grade].length) {
			chainsByGrade[grade] = (DependencyChain0[]) growArray(chainsByGrade[grade], gradeCounts[grade] + 1);
		}
		chainsByGrade[grade][gradeCounts[grade]++] = c;
		// A stale child makes this chain stale. If this chain is already stale, nothing is merged
		// because its cache is rebuilt later anyway. Otherwise the child's current leaves are
		// merged now.
		if (!c.upToDate) upToDate = false;
		else if (!upToDate) return;
		else leaves.addAll(c.leaves);
	}

	public void detachChainAtGrade(IDependencyChain chain, int grade) {
		if (grade < chainsByGrade.length) {
			DependencyChain0[] gradeChains = chainsByGrade[grade];
			int gradeCount = gradeCounts[grade];
			for (int i = 0; i < gradeCount; i++) {
				if (chain == gradeChains[i]) {
					// Only the first slot holding this exact reference is removed, and later
					// chains shift left so the used slots stay contiguous.
					System.arraycopy(gradeChains, i + 1, gradeChains, i, gradeCount - i - 1);
					gradeCounts[grade]--;
					break;
				}
			}
			// Marked stale even when the chain was not found in the row.
			upToDate = false;
		}
	}

	private void ensureGrades(int newLimit) {
		// Both arrays grow by the same formula from the same length, so they stay the same size,
		// and gradeLimit follows the new length.
		chainsByGrade = (DependencyChain0[][])growArray(chainsByGrade, newLimit);
		gradeCounts = growIntArray(gradeCounts, newLimit);
		for (int i = gradeLimit; i < chainsByGrade.length; i++) {
			// New rows start with zero length, so the full-row check in attachChainAtGrade grows
			// them on first use.
			chainsByGrade[i] = new DependencyChain0[0];
		}
		gradeLimit = chainsByGrade.length;
	}
	
	private static Object[] growArray(Object[] array, int minLength) {
		int curLength = array.length;
		// Grows in steps of 8 when minLength is below 16 and by minLength otherwise, always
		// reaching at least minLength; e.g. length 6, minLength 20: step 20, 6 + (14/20+1)*20 =
		// 26.
		int step = minLength < 16 ? 8 : minLength;
		int newLength = curLength + ((minLength - curLength)/step + 1) * step;
		// The new array gets the old one's component type, so the caller's cast back to
		// DependencyChain0[] or DependencyChain0[][] holds.
		Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), newLength);
		System.arraycopy(array, 0, newArray, 0, curLength);
		return newArray;
	}
	
	private int[] growIntArray(int[] array, int minLength) {
		int curLength = array.length;
		int step = minLength < 16 ? 8 : minLength;
		int newLength = curLength + ((minLength - curLength)/step + 1) * step;
		int[] newArray = new int[newLength];
		System.arraycopy(array, 0, newArray, 0, curLength);
		return newArray;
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
		// Reads only grade 1; each child's getLeaves rebuilds that child first if it is stale, so
		// the refresh runs down the tree.
		for (int i = 0; i < gradeCounts[1]; i++) {
			leaves.addAll(chainsByGrade[1][i].getLeaves());
		}
		upToDate = true;
	}
}
