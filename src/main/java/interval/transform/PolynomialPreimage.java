/*
 * Preimage of the inner relation under a polynomial given by its coefficient array, with the
 * constant term at index 0 as breakpoints relies on. The constructor finds the critical points
 * once, as the real eigenvalues returned for the derivative, and MonotonePreimage uses them to
 * bound values. breakpoints splits a query at the roots of the polynomial minus each end of an
 * inner piece.
 */
package interval.transform;

import app.math.interval.Interval;
import app.math.interval.IntervalRelation;
import gnu.trove.TDoubleArrayList;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.expressions.oldAnalyze.polynom.Polynomials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolynomialPreimage extends MonotonePreimage {
    private final double[] coefficients;
    private final double[] derivativeCoefficients;
    private final double[] criticalPoints;

    public PolynomialPreimage(IntervalRelation inner, double[] coefficients) {
        super(inner);
        // Copied, so later changes to the caller's array do not alter this polynomial.
        this.coefficients = coefficients.clone();
        derivativeCoefficients = Polynomials.derivative(coefficients);
        // A derivative with at most one coefficient is constant, so there are no critical points.
        if (derivativeCoefficients.length <= 1) {
            criticalPoints = Polynomials.EMPTY;
        } else {
            double[][] eigenvalues = Polynomials.eigenvalues(derivativeCoefficients);
            // A null result from the eigenvalue call is treated as no critical points.
            if (eigenvalues != null) {
                TDoubleArrayList criticalPoints = new TDoubleArrayList();
                for (int i = 0; i < eigenvalues[0].length; i++) {
                    double lambda = eigenvalues[0][i];
                    // Only eigenvalues whose second-row entry is near zero are kept as critical
                    // points.
                    if (GeometryHelper.isNearZero(eigenvalues[1][i])) {
                        criticalPoints.add(lambda);
                    }
                }
                this.criticalPoints = criticalPoints.toNativeArray();
            } else {
                this.criticalPoints = Polynomials.EMPTY;
            }
        }
    }

    @Override
    protected Endpoint[] breakpoints(Interval i, Interval nearestI) {
        double[] coefficients1 = coefficients.clone();
        double[] coefficients2 = coefficients.clone();

        // Roots of p(x) minus left and p(x) minus right are where the polynomial crosses the
        // piece's ends; e.g. x squared with piece [1, 4] on query [0, 3] gives split points 0, 1,
        // 2, 3.
        coefficients1[0] -= nearestI.getLeft();
        coefficients2[0] -= nearestI.getRight();

        double[] roots1 = Polynomials.realRootsIn(coefficients1, i);
        double[] roots2 = Polynomials.realRootsIn(coefficients2, i);

        List list = new ArrayList(roots1.length + roots2.length);
        // The query ends bound the list with the query's own openness, while each root carries the
        // openness of the piece end it solves for.
        list.add(new Endpoint(i.getLeft(), i.isLeftOpen()));
        for (int j = 0; j < roots2.length; j++) {
            double root = roots2[j];
            list.add(new Endpoint(root, nearestI.isRightOpen()));
        }
        for (int j = 0; j < roots1.length; j++) {
            double root = roots1[j];
            list.add(new Endpoint(root, nearestI.isLeftOpen()));
        }
        list.add(new Endpoint(i.getRight(), i.isRightOpen()));
        // Sorting by x puts the split points in order for collectIntervals.
        Collections.sort(list);
        return (Endpoint[]) list.toArray(new Endpoint[0]);
    }

    @Override
    public double[] criticalPoints(Interval hull) {
        // valid everywhere
        return criticalPoints;
    }

    @Override
    protected double eval(double x) {
        return Polynomials.evaluate(coefficients, x);
    }
}
