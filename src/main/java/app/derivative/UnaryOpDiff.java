/*
 * Differentiates a unary operation by passing the derivative through it. Each UNARY_OP node is
 * cast to Negation and its single operand is wrapped in a pending derivative call. When isNegative
 * is true, that call is put inside a new Negation built with the flag true; otherwise the bare
 * call is returned.
 */
package app.derivative;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;

import expr.ExpressionNode;
import expr.FunctionCall;
import expr.Negation;

public class UnaryOpDiff extends DiffRule {

    public UnaryOpDiff(String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode node, String diffVar) {
        return (NodeType.UNARY_OP==node.getNodeType());
    }

    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar){

        Negation negation = (Negation) node;
        
        final FunctionCall diff = makeDerivative((ExpressionNode) negation.getChild(0), diffVar);
        return negation.isNegative() ? new Negation(diff, true) : diff;

    }

    @Override
    public String toString () {
        return "diff unary operator";
    }
}
