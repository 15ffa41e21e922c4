/*
 * Supplies MonotonePreimage with what it needs for preimages under a rational function given as a
 * Rational. The constructor stores coefficient arrays and caches the real roots of the
 * derivative's numerator and of the denominator. breakpoints lists the cut points for a value
 * range, extremes and extendedHull bound values over an interval, and extraIntervals reports the
 * denominator roots as points.
 */
package interval.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;
import org.jscience.mathematics.function.Variable;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Polynomials;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Rational;

public class RationalFunction extends MonotonePreimage {
    private final double[] numerator;
    private final double[] denominator;
    /**
     * These are the candidate interior extrema that criticalPoints returns.
     */
    private final double[] derivativeRoots;
    private final double[] denominatorRoots;
    /**
     * The numerator's value at each denominator root, in the same order as denominatorRoots.
     */
    private final double[] denominatorValues;

    public RationalFunction(IntervalRelation target, Rational func) {
        super(target);
        this.numerator = Polynomials.toCoefficients(func.getDevidend());
        this.denominator = Polynomials.toCoefficients(func.getDevisor());
        // A constant function leaves all three arrays empty instead of searching for roots.
        if (func.isConstant()) {
            derivativeRoots = denominatorRoots =
                    denominatorValues = new double[0];
        } else {
            derivativeRoots = computeDerivativeRoots(func);

            denominatorRoots = rootsOf(denominator);
            denominatorValues = new double[denominatorRoots.length];
            for (int i = 0; i < denominatorRoots.length; i++) {
                double denominatorRoot = denominatorRoots[i];
                denominatorValues[i] = Polynomials.evaluate(numerator, denominatorRoot);
            }
        }
    }

    private double[] computeDerivativeRoots(Rational func) {
        // The derivative is taken with respect to the function's first variable, and only the
        // roots of its dividend are searched.
        return Polynomials.realRootsIn(Polynomials.toCoefficients(func.derivative(
                (Variable) func.getVariables().get(0)).getDevidend()), Interval.unbounded());
    }

    private double[] rootsOf(double[] func) {
        return Polynomials.realRootsIn(func, Interval.unbounded());
    }

    /**
     * Collects the two ends of full with their own openness, the roots found for each end of
     * range, and each denominator root inside full as an open point, then sorts them. Roots for
     * range's right end carry range.isRightOpen, and roots for its left end carry
     * range.isLeftOpen.
     */
    protected Endpoint[] breakpoints(Interval full, Interval range) {
        double fromLeftValue = range.getLeft();
        double fromRightValue = range.getRight();
        boolean fromLeftValueOpen = full.isLeftOpen();
        boolean fromRightValueOpen = full.isRightOpen();
        boolean fromLeftRangeOpen = range.isRightOpen();
        boolean fromRightRangeOpen = range.isLeftOpen();

        double[] pointsForLeft = Polynomials.addScaled(numerator, denominator, -fromLeftValue);
        double[] pointsForRight = Polynomials.addScaled(numerator, denominator, -fromRightValue);
        double[] rootsForLeft = Polynomials.realRootsIn(pointsForLeft, full);
        double[] rootsForRight = Polynomials.realRootsIn(pointsForRight, full);

        List<Endpoint> list = new ArrayList<Endpoint>(rootsForLeft.length + rootsForRight.length);
        list.add(new Endpoint(full.getLeft(), fromLeftValueOpen));
        for (double root : rootsForRight) {
            list.add(new Endpoint(root, fromLeftRangeOpen));
        }
        for (double root : rootsForLeft) {
            list.add(new Endpoint(root, fromRightRangeOpen));
        }
        // A denominator root splits full even where no range end is crossed.
        for (double root : denominatorRoots) {
            if (full.containsValue(root)) {
                list.add(new Endpoint(root, true));
            }
        }
        list.add(new Endpoint(full.getRight(), fromRightValueOpen));

        Collections.sort(list);
        return list.toArray(new Endpoint[list.size()]);
    }

    protected double[] criticalPoints(Interval source) {
        return derivativeRoots;
    }

    /**
     * If any denominator root is at zero distance from source, the hull is all reals; otherwise it
     * is the range found by extremes.
     */
    protected Interval extendedHull(Interval source) {
        boolean leftExt = false;
        boolean rightExt = false;
        for (int i = 0; i < denominatorRoots.length; i++) {
            if (source.distanceToValue(denominatorRoots[i])==0) {
                // denominator has root somewhere in source interval
                // so function could have extremum somewhere and test only borders points
                // is not enough
                leftExt = rightExt = true;
            }
        }

        if (leftExt && rightExt) {
            return Interval.unbounded();
        }

        Interval ordinaryExtr = extremes(source);
        if (leftExt) {
            return new Interval(
                    ordinaryExtr.getLeft(), Double.POSITIVE_INFINITY,
                    ordinaryExtr.isLeftOpen(), true);
        } else if (rightExt) {
            return new Interval(
                    Double.NEGATIVE_INFINITY, ordinaryExtr.getRight(),
                    true, ordinaryExtr.isRightOpen());
        } else {
            return ordinaryExtr;
        }
    }  

    /**
     * Starts from the two end values, with the larger on top and each keeping its end's openness;
     * a tie is open only if both ends are open. Each critical point inside source can then raise
     * the top or lower the bottom, and that side becomes closed.
     */
    protected Interval extremes(Interval source) {
        double pointL = source.getLeft();
        double pointR = source.getRight();

        double valueL = eval(pointL);
        double valueR = eval(pointR);

        double largestArg;
        double smallestArg;
        boolean largestArgOpen;
        boolean smallestArgOpen;

        if (valueL>valueR) {
            largestArg = valueL;
            smallestArg = valueR;
            largestArgOpen = source.isLeftOpen();
            smallestArgOpen = source.isRightOpen();
        } else {
            smallestArg = valueL;
            largestArg = valueR;
            smallestArgOpen = source.isLeftOpen();
            largestArgOpen = source.isRightOpen();
            if (valueL == valueR) {
                smallestArgOpen = largestArgOpen =
                        source.isLeftOpen() && source.isRightOpen();
            }
        }

        // Example with x^2 over (-1, 2]: the ends give (1, 4], and the critical point 0 lowers the
        // bottom to a closed 0, giving [0, 4].
        for (double extreme : criticalPoints(source)) {
            if (source.containsValue(extreme)) {
                double realVal = eval(extreme);
                if (realVal>largestArg) {
                    largestArg = realVal;
                    largestArgOpen = false;
                } else if (realVal==largestArg) {
                    largestArgOpen = false;
                }
                if (realVal<smallestArg) {
                    smallestArg = realVal;
                    smallestArgOpen = false;
                } else if (realVal==smallestArg) {
                    smallestArgOpen = false;
                }
            }
        }
        // A NaN end never wins a comparison, so it survives to this point. A NaN side becomes an
        // infinite bound, and when both sides are NaN the result is the point 0.
        if (Double.isNaN(largestArg) && Double.isNaN(smallestArg)) {
            return Interval.of(0, 0);
        } else if (Double.isNaN(largestArg)) {
            return new Interval(smallestArg, Double.POSITIVE_INFINITY,
                    smallestArgOpen, largestArgOpen);
        } else if (Double.isNaN(smallestArg)) {
            return new Interval(Double.NEGATIVE_INFINITY, largestArg,
                    smallestArgOpen, largestArgOpen);
        } else {
            return new Interval(smallestArg, largestArg,
                    smallestArgOpen, largestArgOpen);
        }
    }

    /**
     * At a denominator root, IEEE division yields an infinity or NaN instead of throwing.
     */
    protected double eval(double value) {
        return Polynomials.evaluate(numerator, value)/Polynomials.evaluate(denominator, value);
    }

    protected List extraIntervals(Interval source) {
        List list = new ArrayList();
        for (double denomRoot : denominatorRoots) {
            if (source.containsValue(denomRoot)) {
                list.add(Interval.point(denomRoot));
            }
        }
        return list;
    }
}
