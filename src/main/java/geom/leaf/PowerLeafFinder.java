package geom.leaf;

import app.numeric.CurveFinder;

import java.util.List;

import expr.BinaryNode;
import expr.ExpressionNode;
import expr.Group;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.runtime.Runtime;

/**
 * Handles base ^ n, where n is a positive integral constant, by tracing the leaves of the base
 * alone. The exponent is not used after construction.
 */
public class PowerLeafFinder implements CurveFinder {
	private final CurveFinder innerFinder;

	public PowerLeafFinder(Group curve, Runtime runtime, List variables,
						   Range[] bounds, int maxIterations,
						   double precision, double step)
	{
		BinaryNode power = (BinaryNode) curve.getChild(0);
		// The base is copied into a new Group, so the inner finder works on a copy of that
		// subtree.
		Group g = new Group((ExpressionNode) power.getChild(0).copy(),
							null, null);
		innerFinder = LeafFinders.createFinder(g, runtime, variables, bounds,
				maxIterations, precision, step);
	}

	public void setMaxmimumIterations(int maxIterations) {
		innerFinder.setMaxmimumIterations(maxIterations);
	}

	public void setBounds(Range[] bounds) {
		innerFinder.setBounds(bounds);
	}

	public List traceCurves(double precision) {
		return innerFinder.traceCurves(precision);
	}
}
