package rus.sketchpad.model.dependencies;

import gnu.trove.TObjectProcedure;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Set;

/**
 * A tracker's chain of one dependency type: the tracker itself (grade 0) and the chains attached to
 * it by grade. Its leaves are every tracker reachable through the chain, the root included.
 */
public interface IDependencyChain {

	/**
	 * Includes the root tracker; DependencyTrackerImpl leaves it out of its results.
	 */
	public Set getLeaves();

	public void forEachLeaves(TObjectProcedure proc);

	public boolean doesContainLeaf(DependencyTracker leaf);

	public Enumeration getLeavesAtGrade(int grade);

	public Enumeration getLeavesAtGrade1();

	/**
	 * DependencyTrackerImpl attaches the chains of direct dependents at grade 1 and never attaches
	 * the same link twice.
	 */
	public void attachChainAtGrade(IDependencyChain chain, int grade);

	public void detachChainAtGrade(IDependencyChain chain, int grade);

	public void print(PrintStream stream);
}
