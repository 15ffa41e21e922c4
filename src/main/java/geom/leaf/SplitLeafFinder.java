/*
 * Traces the leaves of a product by tracing each factor separately. The constructor copies the two
 * operands of the root node into fresh Groups and gets a finder for each from LeafFinders, so a
 * factor that is itself a product or a power is split further. Iteration and bounds settings are
 * forwarded to both finders.
 */
package geom.leaf;

import app.numeric.CurveFinder;

import java.util.ArrayList;
import java.util.List;

import expr.BinaryNode;
import expr.ExpressionNode;
import expr.Group;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.runtime.Runtime;

public class SplitLeafFinder implements CurveFinder {
	private final CurveFinder leftFinder;
	private final CurveFinder rightFinder;

	public SplitLeafFinder(Group curve, Runtime runtime, List variables,
						   Range[] bounds, int maxIterations,
						   double precision, double step)
	{
		BinaryNode op = (BinaryNode) curve.getChild(0);
		Group g = new Group((ExpressionNode) op.getChild(0).copy(),
							null, null);
		leftFinder = LeafFinders.createFinder(g, runtime, variables, bounds,
			maxIterations, precision, step);
		g = new Group((ExpressionNode) op.getChild(1).copy(), null, null);
		rightFinder = LeafFinders.createFinder(g, runtime, variables, bounds,
			maxIterations, precision, step);
	}

	public void setMaxmimumIterations(int maxIterations) {
		leftFinder.setMaxmimumIterations(maxIterations);
		rightFinder.setMaxmimumIterations(maxIterations);
	}

	public void setBounds(Range[] bounds) {
		leftFinder.setBounds(bounds);
		rightFinder.setBounds(bounds);
	}

	public List traceCurves(double precision) {
		List left = leftFinder.traceCurves(precision);
		List right = rightFinder.traceCurves(precision);
		// Left leaves come first, then right ones, concatenated without comparing them.
		List result = new ArrayList(left.size() + right.size());
		result.addAll(left);
		result.addAll(right);
		return result;
	}
}
