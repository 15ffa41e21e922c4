/*
 * Keeps the points in a sorted double array without repeats; each successful add replaces it with
 * a copy one element longer.
 */
package rus.sketchpad.helpers.expressions.analyze.util;

import java.util.Arrays;

/**
 * A point set that grows by {@link #add(double)}.
 */
public class MutablePointSet implements PointSet {

    private double[] points = new double[0];

    public MutablePointSet() {
    }

    public MutablePointSet(double[] values) {
        for (int i = 0; i < values.length; i++) {
            add(values[i]);
        }
    }

    /**
     * @return false when the value was already there
     */
    public boolean add(double value) {
        // The binary search depends on the array staying sorted, which add keeps; a hit means the
        // value is a repeat and nothing changes.
        int pos = Arrays.binarySearch(points, value);
        if (pos >= 0) {
            return false;
        }
        // A miss returns minus the insertion point minus one: adding 2 to [1, 3] gives -2, so pos
        // is 1 and the result is [1, 2, 3].
        pos = -pos - 1;
        final double[] grown = new double[points.length + 1];
        System.arraycopy(points, 0, grown, 0, pos);
        grown[pos] = value;
        System.arraycopy(points, pos, grown, pos + 1, points.length - pos);
        points = grown;
        return true;
    }

    public int size() {
        return points.length;
    }

    public double get(int index) {
        return points[index];
    }

    public boolean contains(double value) {
        return Arrays.binarySearch(points, value) >= 0;
    }

    /**
     * Hands out a copy, so changes to it leave the sorted array intact.
     */
    public double[] toArray() {
        return points.clone();
    }

    public String toString() {
        return Arrays.toString(points);
    }
}
