package rus.sketchpad.helpers.expressions.analyze.equationSolvers;

import rus.sketchpad.helpers.expressions.ExpressionNode;

/** Extended interface with matching. */
public interface MatchingSolver extends EquationSolver {
    /** @return how good is the match between the expression and designed-for-type */
    MatchQuality matchQuality(ExpressionNode expressionNode);

    /** The level of matching. */
    enum MatchQuality {
        /** Can't process, don't even try. */
        CANT_PROCESS,
        /** Can process. */
        SUITABLE,
        /** Designed for this type of expression. */
        DESIGNED_FOR_THIS_TYPE_OF_EXPR,
        /** Designed for this particular expression. */
        DESIGNED_FOR_THIS_EXPR
    }
}
