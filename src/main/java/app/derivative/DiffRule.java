/*
 * Base for the differentiation rules. A rule fires on a call whose name equals functionName and
 * whose two arguments are the expression to differentiate and the variable. Subclasses decide
 * through accepts which expressions they handle and through differentiateNode what those
 * expressions become. matches and apply unpack the arguments the same way, but apply casts without
 * checking, so it relies on matches having returned true for the node. makeDerivative builds the
 * nested calls that let other rules carry on the work.
 */
package app.derivative;

import app.derive.SimplifyRule;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;

import expr.ArgumentListNode;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.VariableNode;

public abstract class DiffRule implements SimplifyRule {
    protected final String functionName;

    protected DiffRule(String functionName){
        this.functionName=functionName;
    }

    public final boolean matches(Node node) {

        if ((NodeType.FUNCTION_CALL==node.getNodeType()) &&
            functionName.equals(node.getName())){

            ArgumentListNode lst = (((FunctionCall) node).getArguments());

            // Argument 0 must be an ExpressionNode and argument 1 a VariableNode; any other shape
            // fails with a ClassCastException.
            ExpressionNode arg = (ExpressionNode) lst.getChild(0);
            VariableNode vNode = (VariableNode) lst.getChild(1);

            String diffVar = vNode.getName();
            return accepts (arg, diffVar);

        } else
            return false;
    }

    protected abstract boolean accepts(ExpressionNode arg, String diffVar);

    public final Node apply(Node funct) {
        ArgumentListNode lst = (((FunctionCall) funct).getArguments());

        ExpressionNode arg = (ExpressionNode) lst.getChild(0);
        VariableNode vNode = (VariableNode) lst.getChild(1);

        String diffVar = vNode.getName();
        return differentiateNode(arg, diffVar);
    }

    public abstract Node differentiateNode(ExpressionNode node, String diffVar);

    public final boolean matches(rus.sketchpad.helpers.expressions.ExpressionNode node) {
        return matches((Node) node);
    }

    public final rus.sketchpad.helpers.expressions.ExpressionNode apply(rus.sketchpad.helpers.expressions.ExpressionNode node) {
        return apply((Node) node);
    }


    protected FunctionCall makeDerivative(ExpressionNode node, String diffVar){
        return new FunctionCall(functionName, new ArgumentListNode ((ExpressionNode)node.copy(), new VariableNode(diffVar)));
    }
}
