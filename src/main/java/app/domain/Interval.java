package app.domain;

import java.util.Random;

/**
 * An interval of the real line with ends that may be open, closed or infinite, plus a tolerance
 * (precision) used when testing membership, touching ends and equality.
 */
public class Interval {
    public static final Interval WHOLE_LINE =
            open(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0);
    
    public static final Interval POSITIVE_RAY = 
            open(0.0, Double.POSITIVE_INFINITY, 0.0);
    
    public static final Interval NEGATIVE_RAY = 
            open(Double.NEGATIVE_INFINITY, 0.0, 0.0);
    
    private final double low;
    private final double high;
    private final double precision;
    
    private final boolean lowClosed;
    private final boolean highClosed;
    
    /**
     * One generator shared by every interval, used only by randomPoint.
     */
    private static final Random random = new Random();
    
    public Interval(
            double low, 
            double high, 
            double precision, 
            boolean lowClosed, 
            boolean highClosed) {
        // Validation runs before sorting, so NaN ends and two infinities of the same sign are
        // rejected however the ends are ordered.
        validate(low, high, precision);
        
        // The ends are sorted but the closedness flags are not, so the flags belong to the smaller
        // and larger end: new Interval(5, 1, p, true, false) is [1; 5).
        this.low = Math.min(low, high);
        this.high = Math.max(low, high);
        this.precision = precision;
        this.lowClosed = lowClosed;
        this.highClosed = highClosed;
    }
    
    private static void validate(double low, double high, double precision) {
        if (Double.isNaN(low) || Double.isNaN(high))
            throw new IllegalArgumentException("Ends of interval must be valid numbers.");
        
        if (Double.isInfinite(low) && Double.isInfinite(high) && 
                (low > 0 && high > 0 || low < 0 && high < 0))
            throw new IllegalArgumentException("Infinite bounds must not be equal.");
        
        if (precision < 0)
            throw new IllegalArgumentException("Precision can't be less than 0.");
    }
    
    public static Interval open(double low, double high, double precision) {
        return new Interval(low, high, precision, false, false);
    }
    
    public static Interval closed(double low, double high, double precision) {
        return new Interval(low, high, precision, true, true);
    }
    
    /**
     * Each end moves by the same amount, and the precision and closedness are kept; infinite ends
     * stay infinite.
     */
    public static Interval shift(Interval interval, double shift) {
        return new Interval(
                interval.low + shift, 
                interval.high + shift, 
                interval.precision, 
                interval.lowClosed, 
                interval.highClosed);
    }
    
    public double getLow() {
        return low;
    }
    
    public double getHigh() {
        return high;
    }
    
    public boolean isLowClosed() {
        return lowClosed;
    }
    
    public boolean isHighClosed() {
        return highClosed;
    }
    
    public double length() {
        return high - low;
    }
    
    public boolean isFinite() {
        return !Double.isInfinite(low) && !Double.isInfinite(high);
    }
    
    public boolean isPoint() {
        return isDegenerate() && lowClosed && highClosed;
    }
    
    public boolean isDegenerate() {
        // Example: [1; 1.5] with precision 0.25 has length 0.5, which is not more than 0.5, so it
        // counts as degenerate.
        return length() <= 2*precision;
    }
    
    public boolean contains(double value) {
        if (value > low && value < high) return true;

        // An end adds values within precision of it only when that end is closed. For [0; 1] with
        // precision 0.01, 1.005 is contained, but for [0; 1) it is not.
        if (lowClosed && (value == low || Math.abs(value - low) < precision)) return true;
        if (highClosed && (value == high || Math.abs(value - high) < precision)) return true;
        
        return false;
    }
    
    public boolean containsInterval(Interval other) {
        // Intersecting is tested first because intersect throws otherwise; equals then compares
        // the overlap with the other interval within precision.
        return intersects(other) && other.equals(intersect(other));
    }
    
    public boolean intersects(Interval other) {
        double precision = Math.max(this.precision, other.precision);
        
        // The product is negative when each interval starts before the other ends. For this [0; 2]
        // and other [1; 3], (1-2)*(3-0) = -3, so they intersect. For other [3; 4], (3-2)*(4-0) =
        // 4, so they do not.
        double product = (other.low - high)*(other.high - low);
        
        if (Math.abs(product) >= precision)
            return product <= 0;

        //ends touch within precision: intersection depends on closedness of touching ends
        if (other.low >= high) 
            return other.lowClosed && highClosed;
        else
            return other.highClosed && lowClosed;
    }
    
    public boolean isBefore(Interval other) {
        if (intersects(other)) return false;
        
        return high <= other.low;
    }
    
    public boolean isAfter(Interval other) {
        return other.isBefore(this);
    }
    
    public boolean isBelow(double value) {
        // A closed high end needs a margin of precision, because contains also accepts values up
        // to precision past that end.
        if (!highClosed) return high <= value;
        else return high + precision <= value;
    }

    public boolean isAbove(double value) {
        if (!lowClosed) return low >= value;
        else return low - precision >= value;
    }
    
    /**
     * Example: [0; 2] and (1; 3] give low 1, which the second interval does not contain, and high
     * 2, which both contain, so the result is (1; 2].
     */
    public Interval intersect(Interval other) {
        if (!intersects(other))
            throw new IllegalArgumentException("Interval " + this + " does not intersect with interval " + other);
        
        double low = Math.max(this.low, other.low);
        double high = Math.min(this.high, other.high);
        
        // An end of the result is closed only if both intervals contain it, with each one's own
        // precision applied.
        boolean lowClosed = this.contains(low) && other.contains(low);
        boolean highClosed = this.contains(high) && other.contains(high);
        
        return new Interval(
                low,
                high,
                Math.max(precision, other.precision),
                lowClosed,
                highClosed);
    }
    
    public double randomPoint() {
        // Both ends infinite: the point lies in [0; 32). One end infinite: the point lies up to 16
        // units inward from the finite end, after a step of precision.
        if (Double.isInfinite(low) && Double.isInfinite(high))
            return 32.0*random.nextDouble();
        else {
            if (Double.isInfinite(low) && !Double.isInfinite(high))
                return high - precision - 16.0*random.nextDouble();
            else {
                if (!Double.isInfinite(low) && Double.isInfinite(high))
                    return low + precision + 16.0*random.nextDouble();
                else {
                    if (isDegenerate())
                        return (low + high)/2;
                    else
                        return low + precision + (high - low - 2*precision)*random.nextDouble();
                }
            }
        }
        
    }
    
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Interval)) return false;
        
        Interval interval = (Interval)object;
        // The looser of the two precisions applies. Finite ends may differ by up to it, infinite
        // ends must match exactly, and closedness must match exactly.
        double precision = Math.max(this.precision, interval.precision);

        if (lowClosed != interval.lowClosed || 
            highClosed != interval.highClosed) return false;
        
        if (!Double.isInfinite(low)) {
            if (Math.abs(low - interval.low) > precision) return false;
        } else if (low != interval.low) return false;
        
        if (!Double.isInfinite(high)) {
            if (Math.abs(high - interval.high) > precision)
                return false;
        } else if (high != interval.high) return false;
        
        return true;
    }
    
    @Override
    public String toString() {
        return (lowClosed ? "[" : "(") + 
                low + "; " + high + 
                (highClosed ? "]" : ")");
    }
}
