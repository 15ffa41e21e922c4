/*
 * Steps through arrays of dimension indices, each in 0..N-1, one array per call to next. The
 * ordered flag keeps each array non-decreasing and the singleUseForEach flag forbids repeated
 * values. advance changes the last position first and moves to an earlier one only when a later
 * one runs out, and advanceIndex then restarts every later position from the value just chosen.
 * The started flag makes the first call after construction or reset try the current values before
 * larger ones.
 */
package rus.sketchpad.helpers;

import java.util.Arrays;

public final class ArrangementIterator {

	private final boolean ordered;

	private final boolean circular;

	private final int maxIndex;

	private final int dimension;

	private final transient int[] current;

	private transient boolean started = false;

	public ArrangementIterator(int dimension, int N, boolean ordered,
			boolean singleUseForEach) {
		if (N < 0)
			throw new IllegalArgumentException("N should be >=0 ");
		if (dimension < 1)
			throw new IllegalArgumentException("dim should be >0");
		this.ordered = ordered;
		this.circular = singleUseForEach;
		this.dimension = dimension;
		this.maxIndex = N - 1;
		this.current = new int[this.dimension];
		this.reset();
	}

	public void reset() {
		Arrays.fill(current, 0);
		started = false;
	}

	public boolean next(int[] dst) {
		// Single use with more positions than values admits no array, so false is returned and dst
		// is left untouched.
		if (dimension > maxIndex + 1) {
			if (circular) {
				return false;
			}
		}
		boolean res = advance();
		// dst is filled even when advance fails, so after the last array it receives the current
		// array again.
		System.arraycopy(current, 0, dst, 0, dimension);
		return res;
	}

	boolean advance() {
		boolean res = false;
		// Example with dimension 2, N 3, ordered: {0,0}, {0,1}, {0,2}; then position 1 passes 2
		// and fails, position 0 becomes 1 and position 1 restarts at 1, giving {1,1}, and so on to
		// {2,2}, after which next returns false.
		for (int i = dimension - 1; i >= 0 && !res; i--) {
			res = advanceIndex(this.maxIndex, this.current, this.circular,
					this.ordered, i, !started);
		}
		started = true;
		return res;
	}

	// Moves position i to its next allowed value and resets the following
	// positions; returns false when position i has no further value.
	static boolean advanceIndex(int maxIndex, int[] current, boolean circular,
			boolean ordered, int i, boolean first) {
		if (circular) {
			if (!hasNoDuplicates(current, i - 1))
				return false;
		}
		if (ordered) {
			if (!isNonDecreasing(current, i))
				return false;
		}
		int val = current[i];
		int end_val = first ? val : val + 1;
		int j = end_val;
		for (;;) {
			if (j > maxIndex) {
				// Unordered positions after the first wrap around to 0 instead of failing.
				if ((!ordered) && (i != 0)) {
					j = 0;
				} else {
					return false;
				}
			}
			if (((val == j) || (i <= 0) || (j != current[i - 1]))) {
				if (!circular || isValueFree(current, i, j)) {
					break;
				} else {
					j++;
					continue;
				}
			}
			return false;
		}
		current[i] = j;
		if (i < current.length - 1) {
			current[i + 1] = j;
			if (!advanceIndex(maxIndex, current, circular, ordered, i + 1,
					true)) {
				return false;
			}
		}
		return true;
	}

	static boolean isValueFree(int[] current, int length, int val) {
		for (int i = 0; i < length; i++) {
			if (current[i] == val)
				return false;
		}
		return true;
	}

	static boolean hasNoDuplicates(int[] current, int length) {
		for (int i = 0; i <= length; i++) {
			int val = current[i];
			for (int j = (i + 1); j <= length; j++) {
				if (val == current[j])
					return false;
			}
		}
		return true;
	}

	static boolean isNonDecreasing(int[] arr, int length) {
		for (int i = 1; i <= length; i++) {
			if (arr[i] < arr[i - 1])
				return false;
		}
		return true;
	}

}
