/*
 * Folds an operator node whose operands are all number nodes into one number node, so `2*3`
 * becomes a single constant and a negation over `4` becomes -4.0. RuleSimplifier calls matches on
 * a child and then apply, and replaces the child with the result unless it is null.
 */
package app.derive;

import expr.BinaryNode;
import expr.ConstantNode;
import expr.Negation;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

/**
 * Evaluates operations whose operands are all constants.
 */
public class ConstantFolding implements SimplifyRule {

    public static final ConstantFolding CONSTANT_FOLDING = new ConstantFolding();

    private ConstantFolding() {
    }


    /**
     * Looks only at direct children, so a constant inside a bracket node does not match until that
     * bracket is dropped.
     */
    public boolean matches(ExpressionNode node) {
        if ( node.getNodeType() == NodeType.BINARY_OP) {
            return node.getChild( 0 ).getNodeType() == NodeType.NUMBER
                    && node.getChild( 1 ).getNodeType() == NodeType.NUMBER;
        } else if ( node.getNodeType() == NodeType.UNARY_OP) {
            return node.getChild( 0 ).getNodeType() == NodeType.NUMBER;
        }

        return false;
    }



    public ExpressionNode apply(ExpressionNode expr) {
        if ( expr.getNodeType() == NodeType.BINARY_OP) {

            ConstantNode left = (ConstantNode)expr.getChild( 0 );
            ConstantNode right = (ConstantNode)expr.getChild( 1 );

            Operator operator = ((BinaryNode)expr).getOperator();

            // The operator combines the raw values; the operand nodes are not reused.
            return new ConstantNode( NodeType.NUMBER,
                                            operator.apply( left.getValue(), right.getValue() ),
                                            null,
                                            null
                );
        } else if ( expr.getNodeType() == NodeType.UNARY_OP) {
            ConstantNode node = (ConstantNode)expr.getChild( 0 );

            // The child constant is changed in place and returned, so the negation node
            // disappears; e.g. Integer 4 becomes Double -4.0.
            if ( ((Negation)expr).isNegative() ) {
                node.setValue( -((Number)node.getValue()).doubleValue() );
            }

            return node;
        }

        return null;
    }


    @Override
    public String toString() {
        return "eval constants";
    }
}
