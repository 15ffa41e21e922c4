/*
 * Rule that rewrites a subtraction whose right operand is itself a subtraction into an addition.
 */
package app.derive;

import expr.BinaryNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Operator;

/**
 * Rewrites `a - (b - c)` as `a + (c - b)`.
 */
public class MinusReassociation implements SimplifyRule {

    public static final SimplifyRule NESTED_MINUS = new MinusReassociation();


    private MinusReassociation() {
    }



    public boolean matches(ExpressionNode node) {
        // Checks the Java class rather than the node type, then requires MINUS at both levels.
        if ( node instanceof BinaryNode &&
                node.getChild(1) instanceof BinaryNode )
        {
            return Operator.MINUS == ((BinaryNode)node).getOperator() &&
                    Operator.MINUS == ((BinaryNode)node.getChild(1)).getOperator();
        }

        return false;
    }


    public ExpressionNode apply(ExpressionNode expr) {
        expr.ExpressionNode a = (expr.ExpressionNode)expr.getChild(0);
        // b and c are read from the inner node, which is itself discarded.
        expr.ExpressionNode b = (expr.ExpressionNode)expr.getChild( 1 ).getChild(0);

        expr.ExpressionNode c = (expr.ExpressionNode)expr.getChild( 1 ).getChild(1);


        // Reuses the three subtrees without copying; e.g. 5-(3-1) becomes 5+(1-3), both 3.
        return new BinaryNode( Operator.PLUS, a, new BinaryNode( Operator.MINUS, c, b ) );
    }

}
