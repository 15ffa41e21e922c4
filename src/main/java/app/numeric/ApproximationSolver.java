/*
 * Contract for numerically finding a point shared by two parametric curves: callers set precision
 * and step limit, may give a hint, call approximate, then read success, point and parameter.
 */
package app.numeric;

import rus.sketchpad.helpers.rasterizing.ParametricCurve;
import rus.sketchpad.model.Vector2D;

/**
 * Приближённый поиск общей точки двух параметрических кривых
 */
public interface ApproximationSolver {

    void setHint(Object hint);

    void approximate(ParametricCurve u1, ParametricCurve u2);

    boolean isSucceeded();

    Vector2D getApproximation();

    double getParameter();

    double getPrecision();

    void setPrecision(double precision);

    int getMaxSteps();

    void setMaxSteps(int maxSteps);

}
