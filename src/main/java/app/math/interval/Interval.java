/*
 * Immutable real interval whose ends are each open or closed, implementing Domain. The constructor
 * rejects NaN ends and left > right, so every instance has left <= right, and a single point is
 * allowed. Arithmetic such as shift, scale, reflect and reciprocal builds new intervals. Set
 * operations return null, a list or an array when the result is empty or splits. Domain-typed
 * methods cast their argument to Interval, so another Domain implementation throws
 * ClassCastException.
 */
package app.math.interval;

import interval.transform.Domain;

import java.util.Collections;
import java.util.List;

// [left;right] or (left;right) or (left;right]
public final class Interval implements Domain {


    /**
     * Single (-∞, +∞) instance returned by unbounded; it can be shared because all fields are
     * final.
     */
    private final static Interval ALL = new Interval(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

    private final double left;
    private final boolean leftOpen;

    private final double right;
    private final boolean rightOpen;

    public static final Interval[] EMPTY_ARRAY = new Interval[]{};

    /**
     * NaN fails the left > right comparison, so it is caught by the second check instead. Infinite
     * ends are allowed, and left == right gives a single point.
     */
    public Interval(double left, double right, boolean leftOpen, boolean rightOpen) {
        if (left > right) {
            throw new IllegalArgumentException("left should be <= right, but : (" + left + ":" + right + ")");
        }

        if (Double.isNaN(left) || Double.isNaN(right))
            throw new IllegalArgumentException("left and right should not be NaN, but : (" + left + ":" + right + ")");

        this.left = left;
        this.right = right;

        this.leftOpen = leftOpen;
        this.rightOpen = rightOpen;
    }

    public Interval shift(double shift) // plus   
    {
        return new Interval(left + shift, right + shift, leftOpen, rightOpen);
    }

    /**
     * A negative factor swaps the ends and their open flags: [1,3) scaled by −2 becomes (−6,−2]. A
     * factor of 0 on an infinite end gives NaN, which the constructor rejects.
     */
    public Interval scale(double k)  // mult
    {
        if (k >= 0)
            return new Interval(left * k, right * k, leftOpen, rightOpen);
        else {
            return new Interval(right * k, left * k, rightOpen, leftOpen);
        }
    }


    /**
     * Wraps intersect for the Domain interface: an empty list for no overlap, otherwise a
     * one-element list.
     */
    public List intersection(Domain c) {
        Interval i = intersect((Interval) c);
        if (i == null)
            return Collections.emptyList();
        else
            return Collections.singletonList(i);
    }

    /**
     * True when o lies inside this. Where this end is open and o's is closed the comparison is
     * strict, so (0,5) does not contain [0,1] but does contain (0,1).
     */
    public boolean contains(Domain c) {
        Interval o = (Interval) c;
        if (leftOpen && !o.leftOpen) {
            if (!(left < o.left)) {
                return false;
            }
        } else if (!(left <= o.left)) {
            return false;
        }

        if (rightOpen && !o.rightOpen) {
            if (!(right > o.right)) {
                return false;
            }
        } else if (!(right >= o.right)) {
            return false;
        }

        return true;

    }

    /**
     * Ignores open flags, so a value at an open end has distance 0. Otherwise it returns the gap
     * to the nearer end, e.g. 2 for [1,3] and the value 5.
     */
    public double distanceToValue(double d) {
        if (d >= left && d <= right) {
            return 0;
        } else {
            return Math.min(Math.abs(d - left), Math.abs(d - right));
        }
    }

    /**
     * Overlapping intervals are at distance 0, and so are ones sharing an endpoint even when both
     * are open there; otherwise the result is the gap between the facing ends.
     */
    public double distanceTo(Interval b) {
        if (intersects(b)) {
            return 0;
        }

        if (left == b.right || right == b.left) {
            return 0;
        }

        if (left > b.right) {
            return left - b.right;
        } else if (b.left > right) {
            return b.left - right;
        } else {
            throw new AssertionError("Code bug:" + this + " <> " + b);
        }

    }

    /**
     * Respects open ends: (1,3] excludes 1 and includes 3.
     */
    public boolean containsValue(double v) {
        if (leftOpen) {
            if (v <= left)
                return false;
        } else {
            if (v < left)
                return false;
        }

        if (rightOpen) {
            if (v >= right)
                return false;
        } else {
            if (v > right)
                return false;
        }

        return true;
    }


    public boolean intersects(Domain c) {
        return !isDisjoint((Interval) c);
    }

    /* 
     *  <-----]                  <-----]                                       
     *         [---->     [----------------------------->
     * 
     *         [-----]    [---->      <----]
     */
    private boolean isDisjoint(Interval b) {
        // An end counts as excluded if either touching end is open, so [0,1) and [1,2] are
        // disjoint while [0,1] and [1,2] intersect at 1.
        if (leftOpen || b.rightOpen) {  // checks left end 
            if (left >= b.right) {
                return true;
            }
        } else {
            if (left > b.right) {
                return true;
            }
        }

        if (rightOpen || b.leftOpen) {  // checks right end
            if (right <= b.left) {
                return true;
            }
        } else {
            if (right < b.left) {
                return true;
            }
        }

        return false;
    }

    /* 
     *  <-----]
     *          [----< , [-----],[-----> 
     */
    private boolean isStrictlyDisjoint(Interval b) {
        // Unlike isDisjoint, equal ends count as a gap only when both are open. So [0,1) and [1,2]
        // are not strictly disjoint and union can join them, while (0,1) and (1,2) are strictly
        // disjoint.
        if (leftOpen && b.rightOpen) {  // checks left end 
            if (left >= b.right) {
                return true;
            }
        } else {
            if (left > b.right) {
                return true;
            }
        }

        if (rightOpen && b.leftOpen) {  // checks right end
            if (right <= b.left) {
                return true;
            }
        } else {
            if (right < b.left) {
                return true;
            }
        }

        return false;
    }

    /* 
     *    <-----](
     *          ](    
     *    
     *    [----->[
     *       [-->[
     */
    public boolean touches(Interval b) {
        // Equal ends touch only when exactly one side is open: [0,1) and [1,2] touch, but neither
        // [0,1] and [1,2] nor (0,1) and (1,2) do.
        if (left == b.right) {
            return leftOpen ^ b.rightOpen;
        } else if (right == b.left) {
            return rightOpen ^ b.leftOpen;
        } else {
            return false;
        }
    }

    public Interval negate() {
        return reflect(0);
    }

    /**
     * Mirrors around axis via x → axis − x, which swaps the ends and their flags; negate is the
     * case axis = 0.
     */
    public Interval reflect(double axis) {
        return new Interval(axis - right, axis - left, rightOpen, leftOpen);
    }


    /*  
     * Multiplicative inverse; an interval spanning zero yields two intervals.
     */
    public Interval[] reciprocal() {
        // Covers intervals straddling zero; the negated test also routes NaN products here, such
        // as 0 times an infinite end. [−2,4] becomes (−∞,−0.5] and [0.25,+∞).
        if (!(left * right >= 0)) // 0 inside of range  
        {
            return new Interval[]
                    {
                            new Interval(Double.NEGATIVE_INFINITY, 1 / left, true, leftOpen),
                            new Interval(1 / right, Double.POSITIVE_INFINITY, rightOpen, true)
                    };
        } else if (left == 0) {
            // Zero as the left end: (0,2] maps to [0.5,+∞).
            return new Interval[]
                    {
                            new Interval(1 / right, Double.POSITIVE_INFINITY, rightOpen, leftOpen)
                    };
        } else if (right == 0) {
            // Zero as the right end: [−4,0) maps to (−∞,−0.25].
            return new Interval[]
                    {
                            new Interval(Double.NEGATIVE_INFINITY, 1 / left, rightOpen, leftOpen)
                    };
        } else {
            // Ends of the same sign invert and swap: [2,4) maps to (0.25,0.5].
            return new Interval[]
                    {
                            new Interval(1 / right, 1 / left, rightOpen, leftOpen)
                    };
        }
    }

    /**
     * Removes b from this. The result is nothing if b covers this, and this unchanged if they do
     * not meet. Otherwise it is the parts of this to the left and right of b, each cut end closed
     * where b's end was open and vice versa. [0,10] minus [3,5) gives [0,3) and [5,10].
     */
    public Interval[] subtract(Interval b) {
        if (b.contains(this)) {
            return EMPTY_ARRAY;
        } else if (!intersects(b)) {
            return new Interval[]{this};
        }

        // These locals shadow the left and right fields for the rest of the method.
        Interval left;
        if (b.leftOpen) {
            left = atMost(b.left); // (,b.a]
        } else {
            left = lessThan(b.left); // (,b.a)
        }

        Interval right;
        if (b.rightOpen) {
            right = atLeast(b.right); // [b.b,..)
        } else {
            right = greaterThan(b.right); // (b.b,..)
        }

        Interval lefts = intersect(left);
        Interval rights = intersect(right);

        if (lefts != null && rights != null) {
            return new Interval[]{lefts, rights};
        } else if (lefts == null) {
            return new Interval[]{rights};
        } else if (rights == null) {
            return new Interval[]{lefts};
        } else {
            return EMPTY_ARRAY;
        }
    }

    /**
     * Takes the smaller right end and the larger left end; on a tie, the end is open if either
     * input is open. [0,2] ∩ (1,3] gives (1,2]. Returns null rather than an empty interval.
     */
    public Interval intersect(Interval b) {
        final double r;
        final boolean ro;

        if (right < b.right) {
            r = right;
            ro = rightOpen;
        } else if (b.right < right) {
            r = b.right;
            ro = b.rightOpen;
        } else {
            r = b.right;
            ro = rightOpen || b.rightOpen;
        }

        final double l;
        final boolean lo;

        if (left > b.left) {
            l = left;
            lo = leftOpen;
        } else if (b.left > left) {
            l = b.left;
            lo = b.leftOpen;
        } else {
            l = b.left;
            lo = leftOpen || b.leftOpen;
        }

        if (l > r) {
            return null; // empty
        } else if (l == r && (lo || ro)) {
            return null; // single value excluded - has empty set
        } else {
            return new Interval(l, r, lo, ro);
        }
    }


    public double getLeft() {
        return left;
    }

    public double getRight() {
        return right;
    }

    public boolean isLeftOpen() {
        return leftOpen;
    }

    public boolean isRightOpen() {
        return rightOpen;
    }

    public static Interval point(double point) {
        return of(point, point);
    }

    public static Interval open(double left, double right) {
        return new Interval(left, right, true, true);
    }

    /**
     * Infinite ends are made open automatically and finite ends are closed, so point(p) is [p,p].
     */
    public static Interval of(double left, double right) {
        return new Interval(left, right, Double.isInfinite(left), Double.isInfinite(right));
    }

    public static Interval lessThan(double right) {
        return new Interval(Double.NEGATIVE_INFINITY, right, true, true);
    }

    public static Interval atMost(double right) {
        return new Interval(Double.NEGATIVE_INFINITY, right, true, false);
    }

    public static Interval greaterThan(double left) {
        return new Interval(left, Double.POSITIVE_INFINITY, true, true);
    }

    public static Interval atLeast(double left) {
        return new Interval(left, Double.POSITIVE_INFINITY, false, true);
    }


    public static Interval unbounded() {
        return ALL;
    }

    /*    
     *                      (_____>  
     *            ]______>       or
     *        ]_______>          null
     */
    public Interval union(Interval b) {
        // Returns null only when a real gap separates the intervals; touching ones such as [0,1)
        // and [1,2] merge into [0,2]. Otherwise it takes the outer ends, open on a tie only if
        // both inputs are open.
        if (isStrictlyDisjoint(b)) {
            return null;
        }

        final double r;
        final boolean ro;
        if (right > b.right) {
            r = right;
            ro = rightOpen;
        } else if (right < b.right) {
            r = b.right;
            ro = b.rightOpen;
        } else {
            r = right;
            ro = rightOpen && b.rightOpen;
        }

        final double l;
        final boolean lo;
        if (left < b.left) {
            l = left;
            lo = leftOpen;
        } else if (b.left < left) {
            l = b.left;
            lo = b.leftOpen;
        } else {
            l = left;
            lo = leftOpen && b.leftOpen;
        }

        return new Interval(l, r, lo, ro);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (leftOpen) {
            sb.append("(");
        } else {
            sb.append("[");
        }

        sb.append(left).append(", ").append(right);


        if (rightOpen) {
            sb.append(")");
        } else {
            sb.append("]");
        }

        return sb.toString();
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Interval)) {
            return false;
        } else {
            final Interval r = ((Interval) o);
            // Doubles are compared with ==, so ends of 0.0 and −0.0 are equal.
            return leftOpen == r.leftOpen && rightOpen == r.rightOpen &&
                    left == r.left && right == r.right;
        }
    }

    public double length() {
        return right - left;
    }

    public boolean isEmpty() {
        // Positive length means non-empty. A zero-length interval is empty only with an open end,
        // so [2,2] is non-empty and [2,2) is empty.
        if (length() > 0) {
            return false;
        } else {
            return (leftOpen || rightOpen) ? true : false;
        }
    }
}
