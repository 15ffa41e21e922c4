/*
 * Finds a common point of two parametric curves by alternating projection. The current point is
 * projected onto the second curve and that result onto the first, until the two projections lie
 * within precision. Results persist between calls. A successful run stores the point as the next
 * starting approximation, and both curve parameters are kept as fallbacks for picking a later
 * start.
 */
package app.numeric;

import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.Vector2D;

/**
 * Поиск общей точки двух кривых методом попеременных проекций
 */
public class ProjectionSolver implements ApproximationSolver {

    private double precision;
    private int maxSteps;

    private Vector2D approximation;
    private double parameter;
    private double otherParameter;
    private boolean succeeded = false;


    /**
     * with approximation
     */
    public ProjectionSolver(double eps, int steps, Vector2D approx) {
        precision = eps;
        maxSteps = steps;
        approximation = approx;
    }

    public void setHint(Object hint) {
        setApproximation((Vector2D) hint);
    }

    public void approximate(ParametricCurve u1, ParametricCurve u2) {
        succeeded = false;
        Vector2D v = approximation;
        // выберем начальную точку
        if (v == null) {
            v = u1.vector(otherParameter);
        }
        if (v == null) {
            v = u2.vector(parameter);
        }
        if (v == null) {
            v = u1.vector(0); // в крайнем случае начало первой кривой
        }
        otherParameter = u2.toParametric(v);

        double delta = 0;
        int i;
        // With maxSteps 0 or less the loop does not run and delta stays 0, so success depends only
        // on the start point's parameters being valid.
        for (i = 0; i < maxSteps; i++) {
            Vector2D u2Point = projectOnto(u2, v);
            Vector2D newV = projectOnto(u1, u2Point);
            if (newV == null) { // there is no projection
                v = u2Point;
                // With no projection onto the first curve, delta is forced above precision so the
                // run fails.
                delta = precision * 2;
                break;
            }
            delta = newV.distance(u2Point);
            v = newV;
            if (delta <= precision) {
                break;
            }
        }
        parameter = u1.toParametric(v);
        otherParameter = u2.toParametric(v);
        // точка должна лежать в допустимых пределах параметров обеих кривых
        if (delta <= precision && u1.isParameterValid(parameter) && u2.isParameterValid(otherParameter)) {
            // Only a successful run replaces the stored approximation; on failure the previous one
            // stays for the next call.
            approximation = v;
            succeeded = true;
        } else {
            succeeded = false;
        }
    }

    /**
     * Проекция точки на кривую через её параметр
     */
    static public Vector2D projectOnto(ParametricCurve curve, Vector2D source) {
        // Projection is curve.toParametric followed by curve.vector, so its result depends on each
        // curve's toParametric.
        return curve.vector(curve.toParametric(source));
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public Vector2D getApproximation() {
        return approximation;
    }

    public double getParameter() {
        return parameter;
    }

    public void setApproximation(Vector2D approximation) {
        this.approximation = approximation;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double precision) {
        this.precision = precision;
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

}
