package rus.sketchpad.helpers.expressions.analyze.equationSolvers;

import app.derive.RuleSimplifier;
import app.domain.Interval;
import expr.ExpressionNode;
import expr.Group;
import functions.ScalarFunction;
import gnu.trove.THashSet;
import java.util.Iterator;
import java.util.Set;
import plot.function.Function2;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.runtime.Runtime;
import equation.solver.DelegatingSolver;
import equation.solver.ExpLogSolver;
import equation.solver.ExpSolver;
import equation.solver.GenericRootSolver;
import equation.solver.PolynomialSolver;
import equation.solver.SqrtSolver;
import equation.solver.TrigSolver;

/** Solver capable of solving common equations. */
public class CompositeSolver implements EquationSolver {
    private final Set solvers;

    private final EquationSolver fallbackSolver;

    private final RuleSimplifier simplifier = RuleSimplifier.buildDefault(true);

    /**
     * The fallback samples its interval at steps of sqrt(precision); wider intervals than this many
     * steps are not searched (calls of other functions reach it on every piece of theirs).
     */
    private static final double MAX_FALLBACK_SAMPLES = 1e6;

    private final double precision;

    /**
     * Sub-solvers get this composite so they can solve sub-equations recursively. A fresh set of
     * solvers is built for every solveWith call.
     */
    private CompositeSolver(final String variable, final Runtime context, final double precision) {
        solvers = new THashSet();
        solvers.add(new PolynomialSolver(variable, context, this, precision));
        solvers.add(new SqrtSolver(variable, this, precision));
        solvers.add(new TrigSolver(variable, this, precision));
        solvers.add(new ExpLogSolver(variable, this, precision));
        solvers.add(new ExpSolver(variable, this, precision));
        solvers.add(new DelegatingSolver(this));

        fallbackSolver = new GenericRootSolver(variable, context, precision);
        this.precision = precision;
    }

    /** Solve the equation.
     * @param function the function.
     * @param precision the precision.
     * @return the function which equals to 0.
     */
    public static Function2 solve(final ScalarFunction function, final double precision) {
        return solveWith(function.getExpression(), function.getText(), function.getContext(), function.getElement(), precision);
    }

    /** Solve the equation.
     * @param expressionNode the expression node.
     * @param variable the main component.
     * @param context the context.
     * @param interval the interval.
     * @param precision the precision.
     * @return the function which equals to 0.
     */
    public static Function2 solveWith(
        final rus.sketchpad.helpers.expressions.ExpressionNode expressionNode,
        final String variable,
        final Runtime context,
        final Interval interval,
        final double precision
    ) {
        final CompositeSolver solver = new CompositeSolver(variable, context, precision);
        return solver.solve(expressionNode, interval);
    }

    @Override
    public Function2 solve(final rus.sketchpad.helpers.expressions.ExpressionNode expressionNode, final Interval interval) {
        // Works on a copy so simplification never changes the caller's expression. The Group
        // wrapper gives the simplifier a root node it can replace the child under.
        final ExpressionNode test = expressionNode instanceof Group
            ? (ExpressionNode) expressionNode.copy()
            : new Group((ExpressionNode) expressionNode.copy())
        ;

        simplifier.simplify(test);
        final EquationSolver equationSolver = selectSolver(test, solvers);

        if (null == equationSolver) {
            throw new StopProcessingException("Don't know how to find zeroes of " + test);
        }
        if (equationSolver == fallbackSolver && interval.length() / Math.sqrt(precision) > MAX_FALLBACK_SAMPLES) {
            throw new StopProcessingException("Too wide an interval to search for zeroes of " + test);
        }

        return equationSolver.solve(test, interval);
    }

    private EquationSolver selectSolver(final rus.sketchpad.helpers.expressions.ExpressionNode test, final Set solvers) {
        final MatchingSolver.MatchQuality[] values = MatchingSolver.MatchQuality.values();

        // Walks qualities from best to worst, stopping before index 0 (CANT_PROCESS), so a solver
        // that cannot process is never picked. Within one quality level the pick depends on
        // hash-set order.
        for (int i = values.length - 1; i > 0; i--) {
            for (Iterator iterator = solvers.iterator(); iterator.hasNext();) {
                final MatchingSolver solver = (MatchingSolver) iterator.next();

                if (values[i] == solver.matchQuality(test)) {
                    return solver;
                }
            }
        }

        // Used when no solver reports better than CANT_PROCESS, so the null check in solve never
        // fires from this method.
        return fallbackSolver;
    }
}
