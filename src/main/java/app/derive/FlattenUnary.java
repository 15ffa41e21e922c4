/*
 * Rule that collapses chains of unary sign nodes: a positive unary node is dropped, and a negative
 * one over another unary node folds its sign into the inner node and is dropped.
 */
package app.derive;

import expr.Negation;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;

/**
 * Flatten such constructions as `----x`.
 */
public class FlattenUnary implements SimplifyRule {

    public static final FlattenUnary FLATTEN_UNARY = new FlattenUnary();


    private FlattenUnary() {
    }


    public boolean matches(ExpressionNode expr) {
        // A lone negative unary over a non-unary child does not match, so `-x` stays.
        return expr.getNodeType() == NodeType.UNARY_OP &&
                (
                        !((Negation)expr).isNegative() || expr.getChild( 0 ).getNodeType() == NodeType.UNARY_OP
                );
    }


    public ExpressionNode apply(ExpressionNode expr) {
        boolean polarity        = ((Negation)expr).isNegative();

        // XOR of the two signs: -(-x) leaves +x for the next round to drop, and -(+x) leaves -x.
        if ( expr.getChild( 0 ).getNodeType() == NodeType.UNARY_OP  && polarity) {
            boolean childPolarity = ((Negation)expr.getChild( 0 )).isNegative();
            ((Negation)expr.getChild( 0 )).setNegative( polarity ^ childPolarity );
        }

        return expr.getChild( 0 );
    }



    @Override
    public String toString() {
        return "flatten unary";
    }



}
