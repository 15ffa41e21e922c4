/*
 * Small vector helpers for the curve tracer. norm and divideBy work on arrays of any length, while
 * the distance functions and curvature assume planar points.
 */
package app.numeric;

import rus.sketchpad.helpers.Range;

/**
 * Вспомогательные вычисления для отслеживания кривых.
 */
public class MathUtils {

    private MathUtils() {
    }

    public static double norm(double[] a) {
        double norm = 0;
        for (int i = 0; i < a.length; i++) {
            norm += a[i] * a[i];
        }
        return Math.sqrt(norm);
    }

    /**
     * Divides in place; a zero value produces infinities or NaN, so normalize of a zero vector
     * yields NaN components.
     */
    public static void divideBy(double[] a, double value) {
        for (int i = 0; i < a.length; ++i) {
            a[i] /= value;
        }
    }

    public static void normalize(double[] a) {
        divideBy(a, norm(a));
    }

    /**
     * Bounds are inclusive and must have at least p.length entries.
     */
    public static boolean isWithinBounds(double[] p, Range[] bounds) {
        for (int i = 0; i < p.length; i++) {
            if (p[i] < bounds[i].getLower()) {
                return false;
            }
            if (p[i] > bounds[i].getUpper()) {
                return false;
            }
        }
        return true;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public static double distance(double[] p1, double[] p2) {
        return distance(p1[0], p1[1], p2[0], p2[1]);
    }

    /**
     * Радиус кривизны линии уровня по градиенту и матрице Гессе
     */
    public static double curvature(double[] grad, double[][] hessian) {
        double r;
        double h;
        // делим на большую по модулю компоненту, чтобы не делить на ноль
        if (Math.abs(grad[0]) > Math.abs(grad[1])) {
            r = grad[1] / grad[0];
            h = hessian[0][0] * r * r - 2 * hessian[0][1] * r + hessian[1][1];
        } else {
            r = grad[0] / grad[1];
            h = hessian[0][0] - 2 * hessian[0][1] * r + hessian[1][1] * r * r;
        }
        // Radius of curvature of the level line: for f = x²+y² at (R, 0), g = (2R, 0) takes the
        // first branch with r = 0 and h = 2, giving 2R/2 = R.
        return Math.abs((1 + r * r) * norm(grad) / h);
    }

}
