/*
 * Finds and traces the leaves of a curve f(x, y) = 0 over a rectangle. The constructor compiles f,
 * its gradient and its Hessian, then wires up three solvers. An AbsMinimizer pulls grid points
 * onto the curve, a Minimizer of the squared gradient norm screens out starts at its local minima,
 * and an ImplicitCurveTracer follows the curve from an accepted start into a Polyline. traceCurves
 * seeds from ever finer grids and skips points near leaves already traced. The solvers and the
 * grid share the same bounds, which setBounds keeps in step.
 */
package geom.leaf;

import app.numeric.AbsMinimizer;
import app.numeric.CurveFinder;
import app.numeric.ImplicitCurveTracer;
import app.numeric.Minimizer;
import app.numeric.Polyline;
import app.derive.FunctionDerivatives;
import expr.Group;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.runtime.BinaryFunction;
import rus.sketchpad.helpers.runtime.Runtime;

public class PlanarLeafFinder implements CurveFinder {
	private final Group curve;
	private transient EvaluableFunction function;
	private transient EvaluableFunction[] gradient;
	private transient EvaluableFunction normSquared;
	private transient EvaluableFunction[] normSquaredGradient;
	private transient EvaluableFunction[][] hessian;
	private transient AbsMinimizer primaryFinder;
	private transient Minimizer secondaryFinder;
	private transient ImplicitCurveTracer tracer;
	private transient Range[] bounds;
	private transient int maxIterations;
	private transient FunctionDerivatives derivatives;

	public PlanarLeafFinder(final Group curve, Runtime runtime,
							List variables, Range[] bounds, int maxIterations,
							double precision, double step)
	{
		// Created first because initFunctions compiles through it. initFunctions must in turn run
		// before the secondary finder and the tracer are built, since they take the functions it
		// produces.
		derivatives = new FunctionDerivatives(runtime, variables);
		this.curve = curve;
		initFunctions(step);
		primaryFinder = new AbsMinimizer(curve, runtime, variables);
		primaryFinder.setPrecision(precision);
		primaryFinder.setBounds(bounds);
		secondaryFinder = new Minimizer(normSquared, normSquaredGradient);
		secondaryFinder.setPrecision(precision);
		secondaryFinder.setBounds(bounds);
		tracer = new ImplicitCurveTracer(function, gradient, hessian, step);
		tracer.setBounds(bounds);
		this.bounds = bounds;
		this.maxIterations = maxIterations;
	}

	private void initFunctions(double step) {
		function = derivatives.compile(curve);
		gradient = derivatives.gradient(curve, step);
		hessian = derivatives.hessian(curve, step);
		// squared norm of the gradient and its own gradient
		normSquared = new BinaryFunction() {
			public double eval(double x, double y) {
				double[] gr = new double[] {
					gradient[0].eval(x, y),
					gradient[1].eval(x, y)
				};
				return gr[0] * gr[0] + gr[1] * gr[1];
			}
		};
		// For g = fx² + fy², dg/dx = 2(fx·fxx + fy·fxy) and dg/dy = 2(fx·fxy + fy·fyy); both mixed
		// terms read hessian[0][1].
		normSquaredGradient = new EvaluableFunction[2];
		normSquaredGradient[0] = new BinaryFunction() {
			public double eval(double x, double y) {
				return 2 * (gradient[0].eval(x, y)*hessian[0][0].eval(x, y)
							+ gradient[1].eval(x, y)*hessian[0][1].eval(x, y));
			}
		};
		normSquaredGradient[1] = new BinaryFunction() {
			public double eval(double x, double y) {
				return 2 * (gradient[0].eval(x, y)*hessian[0][1].eval(x, y)
							+ gradient[1].eval(x, y)*hessian[1][1].eval(x, y));
			}
		};
	}

	public void setMaxmimumIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public void setBounds(Range[] bounds) {
		if (2 != bounds.length) {
			throw new IllegalArgumentException(
				"Search of leaves is possible only for planar curves!"
			);
		}
		primaryFinder.setBounds(bounds);
		secondaryFinder.setBounds(bounds);
		tracer.setBounds(bounds);
		this.bounds = bounds;
	}

	public List traceCurves(double precision) {
		List curves = new ArrayList();
		// Pass 1 uses 4×4 = 16 cell centres at fractions 1/8, 3/8, 5/8 and 7/8 of each range. step
		// grows fourfold per pass, so pass 2 uses 16×16 = 256 centres. The do-while runs one pass
		// even when maxIterations is 0.
		int step = 4;
		int iter = 0;
		boolean newFound = false;
		// start from the centres of a grid of cells, refining the grid
		// on each pass while new leaves keep turning up
		do {
			newFound = false;
			for (int i = 1; i < 2 * step; i += 2)
				for (int j = 1; j < 2 * step; j += 2) {
					double p[] = new double[] {
						bounds[0].getLower() + i * (bounds[0].getUpper()
							- bounds[0].getLower()) / (2 * step),
						bounds[1].getLower() + j * (bounds[1].getUpper()
							- bounds[1].getLower()) / (2 * step)
					};
					primaryFinder.setApproximation(p[0], p[1]);
					primaryFinder.minimize();
					if (primaryFinder.isConverged()) {
						double[] q = primaryFinder.getApproximation();
						if (isNearKnownLeaf(q[0], q[1], curves, 2 * precision))
							continue;
						secondaryFinder.setApproximation(q[0], q[1]);
						secondaryFinder.minimize();
						// If the squared-gradient minimizer converges within 2·precision of q on
						// both axes, q lies at a local minimum of the gradient norm and is not
						// traced. If the minimizer does not converge, q is traced.
						if (secondaryFinder.isConverged()) {
							double[] r = secondaryFinder.getApproximation();
							r[0] -= q[0];
							r[1] -= q[1];
							if (Math.abs(r[0]) <= 2 * precision
								&& Math.abs(r[1]) <= 2 * precision)
								continue;
						}
						newFound = true;
						tracer.setStart(q);
						curves.add(tracer.trace(precision));
					}
				}
			iter++;
			step *= 4;
		} while (newFound && iter < maxIterations);
		return curves;
	}

	/**
	 * Returns true when some known polyline lies strictly closer than threshold to (x, y); returns
	 * false for an empty list.
	 */
	private boolean isNearKnownLeaf(double x, double y, List known,
									double threshold)
	{
		Iterator leaves = known.iterator();
		while (leaves.hasNext()) {
			Polyline l = (Polyline) leaves.next();
			if (l.distanceTo(x, y) < threshold)
				return true;
		}
		return false;
	}
}
