/*
 * A mutable pair of double bounds that need not be in order; normalize swaps them so the lower
 * comes first. NaN bounds are caught only by asserts, so only when assertions are enabled. Every
 * overlap-style method here delegates to GeometryHelper.intersectRanges.
 */
package rus.sketchpad.helpers;

@SuppressWarnings({"RedundantIfStatement", "SimplifiableIfStatement"})
public final class Range {

    private double lower;
    private double upper;

    public Range(double lower, double upper) {
        assert !Double.isNaN(lower);
        assert !Double.isNaN(upper);
        this.lower = lower;
        this.upper = upper;
    }

    public void normalize() {
        if (lower > upper) {
            double t = lower;
            lower = upper;
            upper = t;
        }
    }    

    public double getLower() {
        return lower;
    }

    public void setLower(double lower) {
        assert !Double.isNaN(lower);
        this.lower = lower;
    }

    public double getUpper() {
        return upper;
    }

    public void setUpper(double upper) {
        assert !Double.isNaN(upper);
        this.upper = upper;
    }

    public Range union(Range newRange) {
        return GeometryHelper.intersectRanges(lower, upper, newRange.lower, newRange.upper);
    }

    public Range union(double lower, double upper) {
        return GeometryHelper.intersectRanges(this.lower, this.upper, lower, upper);
    }

    public double length() {
        // Reorders the bounds in place, so calling length changes a reversed range: [5, 2] becomes
        // [2, 5] and returns 3.
        normalize();
        return upper - lower;
    }

    public boolean contains(double value) {
        // Inclusive at both ends and not normalized, so a reversed range such as [5, 2] contains
        // no value.
        return lower <= value && upper >= value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Range range = (Range) o;

        // Double.compare treats NaN as equal to itself and tells 0.0 apart from -0.0.
        if (Double.compare(range.lower, lower) != 0) return false;
        if (Double.compare(range.upper, upper) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // -0.0 != +0.0 is false, so both zeros hash to 0. Equal ranges still get equal hashes,
        // even though equals tells the two zeros apart.
        temp = lower != +0.0d ? Double.doubleToLongBits(lower) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = upper != +0.0d ? Double.doubleToLongBits(upper) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "[" + lower + ", " + upper + "]";
    }

    /**
     * The common part of this range and [lower, upper], or null when they don't overlap (the same
     * as union).
     */
    public Range intersection(double lower, double upper) {
        return union(lower, upper);
    }

    public Range intersection(Range other) {
        return union(other);
    }

    public Range intersect(Range other) {
        return union(other);
    }

    public Range clipTo(double lower, double upper) {
        return union(lower, upper);
    }

    public boolean intersects(double lower, double upper) {
        // True exactly when the delegated overlap call returns a non-null range.
        return union(lower, upper) != null;
    }
}
