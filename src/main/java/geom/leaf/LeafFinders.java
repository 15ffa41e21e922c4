/*
 * Chooses and builds a numeric finder for the leaves of a planar curve given as an expression
 * Group. Four factory singletons add themselves to a shared static list as they are constructed,
 * in declaration order. createFinder asks every registered factory for a priority on the curve's
 * root node, and the winner builds the finder. Products go to a splitting finder, positive
 * integral powers go to a finder on the base, and anything else falls to the generic planar finder
 * at priority 1. The split and power finders call back into createFinder for their
 * sub-expressions, so selection recurses down the expression tree.
 */
package geom.leaf;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import expr.Group;
import expr.BinaryNode;
import expr.ConstantNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;
import app.numeric.CurveFinder;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.runtime.Runtime;

public class LeafFinders {
	/**
	 * Must be declared before the factory fields, because each factory's constructor appends to it
	 * during static initialisation; if it came later, it would still be null when the first
	 * factory is built.
	 */
	private static final List registeredFactories = new ArrayList();
	/**
	 * Always returns priority 0, so it can never be selected; it only occupies slot 0 of the
	 * registry.
	 */
	public static final LeafFinderFactory nullFactory
		= new BaseLeafFinderFactory() {
		public int getPriority(Group graph, List variables) {
			return 0;
		}

		public CurveFinder createFinder(Group curve, Runtime runtime,
										List variables, Range[] bounds,
										int maxIterations,
										double precision, double step)
		{
			return null;
		}
	};
	public static final LeafFinderFactory multiplyFactory
		= new BaseLeafFinderFactory() {
		// A product is zero exactly where one of its factors is zero, so priority 2 beats the
		// generic 1 and each factor is handed to its own finder.
		public int getPriority(Group curve, List variables) {
			if (NodeType.BINARY_OP != curve.getChild(0).getNodeType())
				return 0;
			BinaryNode op = (BinaryNode) curve.getChild(0);
			return (Operator.MUL == op.getOperator()) ? 2 : 0;
		}

		public CurveFinder createFinder(Group curve, Runtime runtime,
										List variables, Range[] bounds,
										int maxIterations,
										double precision, double step)
		{
			return new SplitLeafFinder(curve, runtime, variables, bounds,
				maxIterations, precision, step);
		}
	};
	public static final LeafFinderFactory powerFactory
		= new BaseLeafFinderFactory() {
		public int getPriority(Group curve, List variables) {
			if (NodeType.BINARY_OP != curve.getChild(0).getNodeType())
				return 0;
			BinaryNode op = (BinaryNode) curve.getChild(0);
			if (Operator.POW != op.getOperator())
				return 0;
			if (NodeType.NUMBER != op.getChild(1).getNodeType())
				return 0;
			Object val = ((ConstantNode) op.getChild(1)).getValue();
			// Only a positive integral exponent qualifies: 3, 3L or 2.0 pass, while 0, 0.0, -1 and
			// 2.5 do not. The base of such a power has the same zero set that is searched for.
			if (val instanceof Long && 0 < ((Long) val).longValue())
				return 2;
			else if (val instanceof Integer && 0 < ((Integer) val).intValue())
				return 2;
			else if (val instanceof Double
						&& 0 < ((Double) val).doubleValue()
						&& ((Double) val).doubleValue()
							== Math.round(((Double) val).doubleValue()))
				return 2;
			else
				return 0;
		}

		public CurveFinder createFinder(Group curve, Runtime runtime,
										List variables, Range[] bounds,
										int maxIterations,
										double precision, double step)
		{
			return new PowerLeafFinder(curve, runtime, variables, bounds,
				maxIterations, precision, step);
		}
	};
	public static final LeafFinderFactory genericFactory
		= new BaseLeafFinderFactory() {
		public int getPriority(Group curve, List variables) {
			return 1;
		}

		public CurveFinder createFinder(Group curve, Runtime runtime,
										List variables, Range[] bounds,
										int maxIterations,
										double precision, double step)
		{
			return new PlanarLeafFinder(curve, runtime, variables, bounds,
				maxIterations, precision, step);
		}
	};

	/**
	 * SplitLeafFinder and PowerLeafFinder also use this entry point. For a+b the priorities are 0,
	 * 0, 0, 1, which gives a PlanarLeafFinder; for a*b they are 0, 2, 0, 1, which gives a
	 * SplitLeafFinder.
	 */
	public static CurveFinder createFinder(Group curve, Runtime runtime,
										   List variables, Range[] bounds,
										   int maxIterations, double precision,
										   double step)
	{
		return selectFactory(curve, variables)
			.createFinder(curve, runtime, variables, bounds, maxIterations,
				precision, step);
	}

	// picks the first registered factory with the highest non-zero priority
	private static LeafFinderFactory selectFactory(Group curve,
												   List variables)
	{
		TIntArrayList priorities = new TIntArrayList(registeredFactories.size());
		Iterator iter = registeredFactories.iterator();
		while (iter.hasNext())
			priorities.add(((LeafFinderFactory) iter.next()).getPriority(
				curve, variables));
		// While the generic factory is registered at priority 1, max is at least 1. Ties go to the
		// lowest index, which is the earliest-declared factory.
		int max = priorities.get(0);
		for (int i = 1; i < priorities.size(); i++)
			max = Math.max(max, priorities.get(i));
		for (int i = 0; i < priorities.size(); i++)
			if (max == priorities.get(i))
				if (0 != max)
					return (LeafFinderFactory) registeredFactories.get(i);
		throw new IllegalStateException(
			"No generic leaf finder is defined?!"
		);
	}

	private static abstract class BaseLeafFinderFactory
		implements LeafFinderFactory
	{
		protected BaseLeafFinderFactory() {
			registeredFactories.add(this);
		}
	}

	private interface LeafFinderFactory {
		int getPriority(Group curve, List variables);
		CurveFinder createFinder(Group curve, Runtime runtime,
								 List variables, Range[] bounds,
								 int maxIterations, double precision,
								 double step);
	}
}
