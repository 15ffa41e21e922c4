/*
 * Differentiates calls whose name is primaryName or "abs" by putting a companion function in place
 * and applying the chain rule. A call of primaryName on u gives secondaryName(u) * D(u). The only
 * other accepted name, abs, gives primaryName(u) * D(u).
 */
package app.derivative;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.ExpressionNode;
import expr.FunctionCall;

public class PairedFunctionDiff extends DiffRule {

    private final String primaryName;
    private final String secondaryName;
    
    public PairedFunctionDiff(String functionName, String primary, String secondary) {
	super(functionName);
        this.primaryName = primary;
        this.secondaryName = secondary;
    }

    @Override
    protected boolean accepts(ExpressionNode node, String diffVar) {
        return (NodeType.FUNCTION_CALL==node.getNodeType() && 
                ("abs".equals(node.getName()) ||  primaryName.equals(node.getName())));
    }
    
    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar){
        FunctionCall func = (FunctionCall) node;

        ArgumentListNode args = func.getArguments();
        // Only the first argument of the call is used; any further arguments are ignored.
        ExpressionNode param = (ExpressionNode) args.getChild(0);
        
        return new BinaryNode (Operator.MUL, 
                               new FunctionCall(func.getName().equals(primaryName) ? secondaryName : primaryName, param),
                               makeDerivative(param, diffVar));

    }
}
