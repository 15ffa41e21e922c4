/*
 * Traces the level set f(x,y) = f(start) of a planar function from a start point, using supplied
 * gradient and Hessian functions. Each step moves a short distance along the unit tangent, which
 * is the gradient rotated by 90°. It then pulls the point back onto the level set with four
 * Newton-style corrections and stores a point every deltaArchLength of travel. trace runs forward
 * first and traces backward only when needed. Start and bounds are shared state: setBounds clamps
 * the current start, so setStart should come first.
 */
package app.numeric;

import gnu.trove.TDoubleArrayList;

import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.expressions.EvaluableFunction;

/**
 * Отслеживание неявно заданной плоской кривой по градиенту и кривизне.
 */
public class ImplicitCurveTracer {

    private final EvaluableFunction function;
    private final EvaluableFunction gradient[];
    private final EvaluableFunction[][] hessian;
    private transient double start[];
    private transient Range bounds[];
    // точность вычисления
    private transient double precision;

    public ImplicitCurveTracer(EvaluableFunction function,
                               EvaluableFunction gradient[], EvaluableFunction[][] hessian, double precision) {
        // Starts at the origin until setStart is called.
        this(function, gradient, hessian, new double[2], precision);
    }

    public ImplicitCurveTracer(EvaluableFunction function,
                               EvaluableFunction gradient[], EvaluableFunction[][] hessian,
                               double[] start, double precision) {
        if (2 != start.length) {
            throw new IllegalArgumentException("LeafFinder can process only planar curves!");
        }
        this.function = function;
        this.gradient = gradient;
        this.hessian = hessian;
        this.start = start;
        this.precision = precision;
        // Default bounds span the whole double range, so only the other stop conditions end a
        // trace.
        this.bounds = new Range[]{new Range(-Double.MAX_VALUE, Double.MAX_VALUE),
                new Range(-Double.MAX_VALUE, Double.MAX_VALUE)};
    }


    public void setStart(double... start) {
        if (2 != start.length) {
            throw new IllegalArgumentException("LeafFinder can process only planar curves!");
        }
        // The array is kept by reference, and a later setBounds clamps it in place, changing the
        // caller's array.
        this.start = start;
    }

    public void setBounds(Range... bounds) {
        if (2 != bounds.length) {
            throw new IllegalArgumentException("LeafFinder can process only planar curves!");
        }
        this.bounds = bounds;
        // Clamps each coordinate: with both bounds [0, 1], a start of (-2, 0.5) becomes (0, 0.5).
        for (int i = 0; i < bounds.length; i++) {
            if (start[i] < bounds[i].getLower()) {
                start[i] = bounds[i].getLower();
            }
            if (start[i] > bounds[i].getUpper()) {
                start[i] = bounds[i].getUpper();
            }
        }
    }


    /**
     * Tracing the segment of the curve
     */
    public Polyline trace(double deltaArchLength) {
        // If the forward polyline satisfies canReach(precision) it is returned alone; otherwise
        // the backward trace is reversed and placed before it.
        Polyline first = traceDirection(true, deltaArchLength);
        if (first.canReach(precision)) {
            return first;
        } else {
            Polyline second = traceDirection(false, deltaArchLength);
            return second.reverse().append(first);
        }
    }


    /**
     * Отслеживание кривой в одном направлении от начальной точки
     *
     * @return polyline
     */
    private Polyline traceDirection(boolean forward, double deltaArchLength) {
        // Initial capacity is 1/precision, e.g. 100 for precision 0.01; the list grows past that
        // as needed.
        TDoubleArrayList x = new TDoubleArrayList((int) (1 / precision)); // начальная ёмкость списка точек
        TDoubleArrayList y = new TDoubleArrayList((int) (1 / precision));
        x.add(start[0]);
        y.add(start[1]);

        // положение текущей точки
        double p[] = new double[2];
        p[0] = start[0];
        p[1] = start[1];

        // значение функции в этой точке
        double fv = function.eval(start[0], start[1]);
        // The level traced is the value at start, snapped to 0 when within precision so that
        // near-zero starts follow the zero set itself.
        if (Math.abs(fv) <= precision) {
            fv = 0;
        }

        double g[] = new double[2]; // вектор градиента в текущей точке
        double pv[] = new double[2]; // движение нормально к градиенту
        double h[][] = new double[2][2]; // Матрица Гессе

        // длина дуги, пройденная с последней сохранённой точки
        double d = 0;
        while (true) {
            // расчет градиента функции в текущей точке р
            g[0] = gradient[0].eval(p[0], p[1]);
            g[1] = gradient[1].eval(p[0], p[1]);

            // градиент не определён
            if (Double.isInfinite(g[0]) || Double.isNaN(g[0])
                    || Double.isInfinite(g[1]) || Double.isNaN(g[1])) {
                break;
            }

            // Stops at singular points, where the tangent direction is undefined.
            if (precision >= Math.abs(g[0]) && precision >= Math.abs(g[1])) {
                // особая точка: градиент почти нулевой
                break;
            }

            // расчет Гессиана
            h[0][0] = hessian[0][0].eval(p[0], p[1]);
            h[1][1] = hessian[1][1].eval(p[0], p[1]);
            h[0][1] = hessian[0][1].eval(p[0], p[1]);
            h[1][0] = h[0][1];

            // радиус кривизны
            double curvature = MathUtils.curvature(g, h);
            // curvature returns the radius of curvature; a radius at or below precision means the
            // curve turns too sharply to step along.
            if (precision >= curvature) {
                // радиус кривизны слишком мал
                break;
            }

            // расчет вектора движения вдоль кривой
            if (forward) {
                // Forward uses (g1, -g0) and backward (-g1, g0): the gradient rotated by -90° and
                // +90°, both tangent to the level set.
                pv[0] = g[1];
                pv[1] = -g[0];
            } else {
                pv[0] = -g[1];
                pv[1] = g[0];
            }

            double norm = MathUtils.norm(g);
            MathUtils.divideBy(pv, norm);
            // pv becomes a unit tangent and g becomes g/|g|², so subtracting delta * g below is a
            // Newton step toward the level set along the gradient. g is recomputed at the top of
            // every pass.
            MathUtils.divideBy(g, norm * norm);

            // The step is capped by precision and by 1/64 of the curvature radius: precision 0.01
            // and radius 0.32 give 0.005.
            double step = Math.min(precision, curvature / 64);

            // сделать маленький шаг вдоль кривой
            p[0] += step * pv[0];
            p[1] += step * pv[1];
            d += step;

            // вернуть точку обратно на кривую

            for (int i = 0; i < 4; i++) {
                // The four fixed corrections reuse the gradient from before the step and remove
                // the deviation from level fv, not from zero.
                double delta = function.eval(p[0], p[1]) - fv;
                p[0] -= delta * g[0];
                p[1] -= delta * g[1];
            }

            // сохраняем точку через каждые deltaArchLength
            if (d >= deltaArchLength) {
                // d counts arc length since the last stored point; any excess beyond
                // deltaArchLength is dropped on reset.
                d = 0;
                x.add(p[0]);
                y.add(p[1]);
            }
            // кривая замкнулась
            if (precision >= MathUtils.distance(p[0], p[1], start[0], start[1])) {
                // и точек уже больше двух
                if (x.size() > 2) {
                    // x.size() > 2 means the start plus at least two stored points, so the trace
                    // does not stop right next to the start.
                    break;
                }
            }

            // или точка вне диапазона границ
            if (!MathUtils.isWithinBounds(p, bounds)) {
                break;
            }
        }
        // The final position is kept even after leaving the bounds, unless it is NaN or infinite.
        if (!Double.isNaN(p[0])
                && !Double.isNaN(p[1])
                && !Double.isInfinite(p[0])
                && !Double.isInfinite(p[1])) {
            x.add(p[0]);
            y.add(p[1]);
        }
        return new Polyline(x.toNativeArray(), y.toNativeArray());
    }
}
