/*
 * Stores every leaf tracker by grade in an array of lists, with a cached set of all leaves beside
 * it. Attaching a chain at grade g first runs both chains' queued detaches, then appends the
 * child's grade i list to this chain's grade g+i. Detaching does not act at once. It marks the
 * leaf set stale and queues a task that removes the child's grade lists from the matching grades,
 * then trims empty trailing grades. The queue runs when it reaches its size threshold and before
 * reads, so reads and attaches see every earlier detach.
 */
package rus.sketchpad.model.dependencies.chainImplementations;

import gnu.trove.TObjectProcedure;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rus.sketchpad.model.dependencies.IDependencyChain;
import rus.sketchpad.model.dependencies.DependencyTracker;

public class DependencyChain2 implements IDependencyChain
{
	/**
	 * Slot g lists the leaves at grade g; only slots below depth are in use, and there is room for
	 * 25 at the start.
	 */
	private ArrayList[] leavesByGrade = new ArrayList[20+5];
	private final Set leafSet = new HashSet();
	private boolean upToDate ;
	private final Set leavesView = Collections.unmodifiableSet(leafSet);
	/**
	 * Count of grades in use; trim lowers it past empty trailing grades.
	 */
	private int depth;
	/**
	 * Shared by all instances: once a queue reaches this size, it runs at once.
	 */
	private static int flushThreshold = 32;
	/**
	 * Holds queued detach tasks, which run in the order they were added.
	 */
	private List pendingOps;
	
	public DependencyChain2() {
		depth = 0;
		upToDate = true;
		// detach operations are queued and run lazily; the queue is flushed once it reaches the threshold
		pendingOps = new ArrayList() {
			// The Object overload casts to Runnable and routes here, so every add counts toward
			// the threshold.
			public boolean add(Runnable run) {
				super.add(run);
				if (size() == flushThreshold) flushPending();
				return true;
			}
			public boolean add(Object run) {
				return add((Runnable)run);
			}};
	}
	
	public DependencyChain2(DependencyTracker root) {
		this();
		// Creates grades 0 to 3 as empty lists, so depth starts at 4 with the root alone at grade
		// 0.
		ensureDepth(4);
		gradeList(0, true).add(root);
		leafSet.add(root);
	}

	public boolean isEmpty() {
		// Queued detaches run first, so trim has lowered depth before it is read.
		flushPending();
		return depth == 0;
	}

	public int getMaxDepth() {
		flushPending();
		return currentDepth();
	}

	private int currentDepth() {
		return depth; // FIXME - in pending !!!
	}
	
	public Set getLeaves() {
		if (!upToDate) {
			flushPending();
			recomputeLeaves();
		}
		return leavesView;
	}

	public void forEachLeaves(final TObjectProcedure proc) {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	public boolean doesContainLeaf(DependencyTracker leaf) {
		if (!upToDate) {
			flushPending();
			recomputeLeaves();
		}
		return leafSet.contains(leaf);
	}

	public boolean doesContainLeafAtGrade(DependencyTracker leaf, int grade) {
		flushPending();
		// Grades at or past depth hold nothing; below it, the check is a linear scan of that
		// grade's list.
		if (grade >= depth) return false;
		ArrayList gradeList = leavesByGrade[grade];
		return gradeList.contains(leaf);
	}

	public Enumeration getLeavesAtGrade(int grade) {
		flushPending();
		Collection col;
		ArrayList gradeList = gradeList(grade, false);
		// A grade past depth gives an empty enumeration rather than creating the grade.
		if (gradeList == null) col = Collections.EMPTY_LIST;
		else col = Collections.unmodifiableCollection(gradeList);
		return toEnumeration(col.iterator());
	}

	public Enumeration getLeavesAtGrade1() {
		return getLeavesAtGrade(1);
	}

	private Enumeration toEnumeration(final Iterator iterator) {
		return new Enumeration() {
			public boolean hasMoreElements() { return iterator.hasNext(); }
			public Object nextElement() { return iterator.next(); }};
	}
	
	private ArrayList gradeList(int grade, boolean canCreate) {
		// Below depth, the existing list is returned. Past it, the result is null unless canCreate
		// is set, in which case depth is raised to grade first.
		if (grade < depth) return leavesByGrade[grade];
		else if (!canCreate) return null;
		ensureDepth(grade);
		return leavesByGrade[grade];
	}

	public void attachChainAtGrade(final IDependencyChain chain, final int grade) {
		final DependencyChain2 c2 = (DependencyChain2)chain;
		if (!pendingOps.isEmpty()) flushPending();
		// The child's own queued detaches run too, so its grades are copied as they now are.
		c2.flushPending();
		int maxDepth = c2.currentDepth();
		// E.g. a child of depth 2 attached at grade 1 needs depth 3: its grade 0 goes to grade 1
		// and its grade 1 to grade 2.
		ensureDepth(grade + maxDepth);
		for (int i = 0; i < maxDepth; i++) {
			ArrayList gradeList = gradeList(i + grade, false);
			// Leaves are appended, not merged, so a tracker reached through two chains appears
			// twice in a grade list.
			gradeList.addAll(c2.gradeList(i, false));
		}
		// The set is merged only when both sets are current; otherwise this set is rebuilt on the
		// next query.
		if (upToDate && c2.upToDate) leafSet.addAll(c2.leafSet);
		else upToDate = false;
	}
	
	public void detachChainAtGrade(final IDependencyChain chain, final int grade) {
		final DependencyChain2 c2 = (DependencyChain2)chain;
		// Stale at once, so leaf queries flush the queue and rebuild before answering.
		upToDate = false;
		pendingOps.add(new Runnable() { public void run() {
			// Runs at flush time, so it uses the child's depth and leaves as they are then, not as
			// they were at detach time.
			ensureDepth(grade + c2.currentDepth());
			for (int i = 0; i < c2.currentDepth(); i++) {
				ArrayList gradeList = gradeList(i + grade, true);
				// removeAll drops every element equal to one of the child's leaves at that grade,
				// including copies added by other attaches.
				gradeList.removeAll(c2.gradeList(i, false));
			}
			trim();
		}});
	}
	
	private void ensureDepth(int newDepth) {
		if (leavesByGrade.length < newDepth) {
			// New capacity is newDepth plus 5; only the first depth slots are copied, since the
			// rest are unused.
			ArrayList[] array = new ArrayList[newDepth + 5];
			System.arraycopy(leavesByGrade, 0, array, 0, depth);
			leavesByGrade = array;
		}
		for (int i = depth; i < newDepth; i++) {
			// Only grades from the old depth up get new empty lists; existing grades keep their
			// leaves.
			leavesByGrade[i] = new ArrayList(4);
		}
		// Raises depth to newDepth; a smaller newDepth leaves the deeper grades in place.
		if (newDepth > depth) this.depth = newDepth; 
	}

	private void trim() {
		// Each empty trailing grade is cleared and depth drops, down to 0 if every grade is empty.
		while (depth > 0 && leavesByGrade[depth - 1].isEmpty()) {
			leavesByGrade[depth - 1] = null;
			depth--;
		}
	}

	public void print(PrintStream stream) {
		flushPending();
		for (int i = 0; i < depth; i++) {
			ArrayList list = leavesByGrade[i];
			stream.print("    "+i+": ");
			for (Iterator leaves = list.iterator(); leaves.hasNext();) {
				DependencyTracker trk = (DependencyTracker)leaves.next();
				stream.print(trk+"; ");
			}
			stream.println();
		}
	}

	public String toString() {
		flushPending();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			ArrayList list = leavesByGrade[i];
			sb.append("    ").append(i).append(": ");
			for (Iterator leaves = list.iterator(); leaves.hasNext();) {
				DependencyTracker trk = (DependencyTracker)leaves.next();
				sb.append(trk).append("; ");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	private void flushPending() {
		if (pendingOps.isEmpty()) return;
		// Tasks run in the order they were queued, then the queue is cleared so no task runs
		// twice.
		for (Iterator ops = pendingOps.iterator(); ops.hasNext();) {
			((Runnable)ops.next()).run();
		}
		pendingOps.clear();
	}
	
	private void recomputeLeaves() {
		leafSet.clear();
		// Rebuilds from the grade lists alone, which already reflect the detaches applied by the
		// flush before this call.
		for (int i = 0; i < depth; i++) {
			ArrayList list = leavesByGrade[i];
			leafSet.addAll(list);
		}
		upToDate = true;
	}
}
