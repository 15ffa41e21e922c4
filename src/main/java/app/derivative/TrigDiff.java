/*
 * Applies the chain rule to calls of sin, cos, tg and ctg. The result multiplies the outer
 * derivative, evaluated at the call's first argument, by a pending derivative call on a copy of
 * that argument. accepts limits the rule to the four names in trigNames.
 */
package app.derivative;

import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Set;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.ConstantNode;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.Negation;

public class TrigDiff extends DiffRule{

    private static final Set trigNames = new THashSet (Arrays.asList(new String[]{
        "sin",
        "cos",
        "tg",
        "ctg",
    }));

    public TrigDiff (String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode arg, String diffVar) {
        if (arg.getNodeType()!= NodeType.FUNCTION_CALL)
            return false;

        final String fName = arg.getName();
        return (trigNames.contains(fName));
    }

    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar){
        FunctionCall fc = (FunctionCall) node;
        String fName = fc.getName();
        ArgumentListNode args = fc.getArguments();
        ExpressionNode body = (ExpressionNode) args.getChild(0);

        ExpressionNode expr = new BinaryNode(Operator.MUL,
                outerDerivative(fName, body),
                makeDerivative (body, diffVar));

        return expr;

    }

    /**
     * sin(u) gives cos(u), and cos(u) gives sin(u) wrapped in a Negation built with the flag true.
     * tg(u) gives cos(u)^-2, and ctg(u) gives sin(u)^-2 under the same kind of Negation. For
     * tg(2x) the full result is cos(2x)^-2 * D(2x). Any other name throws
     * IllegalArgumentException, which the accepts check keeps from happening on the
     * matches-then-apply path.
     */
    private ExpressionNode outerDerivative(String fName, ExpressionNode body){

        if ("sin".equals(fName))  {
            return new FunctionCall("cos", body);
        } else if ("cos".equals(fName))  {
            return new Negation(new FunctionCall("sin", body), true);
        } else if ("tg".equals(fName))  {
            return new BinaryNode(Operator.POW, new FunctionCall("cos", body), new ConstantNode(-2));
        } else if ("ctg".equals(fName))  {
            return new Negation(new BinaryNode(Operator.POW, new FunctionCall("sin", body), new ConstantNode(-2)), true);
        } else
            throw new IllegalArgumentException("Unknown function '"+fName+"'");
    }

    @Override
    public String toString () {
        return "diff trigonometric";
    }
}
