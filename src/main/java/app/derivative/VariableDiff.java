/*
 * Differentiates a variable node: the result is a new constant 1 when the node's name equals
 * diffVar and 0 otherwise, so with diffVar x the node x gives 1 and y gives 0.
 */
package app.derivative;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;

import expr.ConstantNode;
import expr.ExpressionNode;
import expr.VariableNode;

public class VariableDiff extends DiffRule {

    public VariableDiff(String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode node, String diffVar) {
        final String vName = node.getName();
        return (node.getNodeType()==NodeType.VARIABLE && (diffVar.equals(vName) || differs (vName, diffVar)));
    }

    /**
     * With this default every variable node passes accepts; a subclass can override it to narrow
     * which other variables this rule handles.
     */
    protected boolean differs(String vName, String diffVar) {
        return !(vName.equals(diffVar));
    }

    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar){

        VariableNode vNode = (VariableNode) node;
        String vName = vNode.getName();

        return new ConstantNode(diffVar.equals(vName) ? 1 : 0);

    }

    @Override
    public String toString () {
        return "diff variable";
    }
}
