/*
 * Differentiates any constant node to zero by overwriting that node's own value with 0 and
 * returning the same node, so the constant in the input tree is changed in place rather than
 * replaced.
 */
package app.derivative;

import rus.sketchpad.helpers.expressions.Node;

import expr.ConstantNode;
import expr.ExpressionNode;

public class ConstantDiff extends DiffRule {

    public ConstantDiff(String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode node, String diffVar) {
        return (node instanceof ConstantNode);
    }

    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar){
        ConstantNode cNode = (ConstantNode) node;
        cNode.setValue(0);
        return cNode;
    }

    @Override
    public String toString () {
        return "diff const";
    }

}
