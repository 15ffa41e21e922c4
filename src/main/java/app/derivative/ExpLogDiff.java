/*
 * Applies the chain rule to calls of ln, exp and log. The result is the outer function's
 * derivative, evaluated at the call's first argument, multiplied by a pending derivative call on a
 * copy of that argument. accepts limits the rule to those three names, and outerDerivative maps
 * each name to its derivative formula.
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

public class ExpLogDiff extends DiffRule{

    /**
     * A raw Set from the Trove library; the only operation performed on it is a membership lookup
     * by function name.
     */
    private static final Set logExpNames = new THashSet (Arrays.asList(new String[]{
        "ln",
        "exp",
        "log",
    }));

    public ExpLogDiff (String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode arg, String diffVar) {
        if (arg.getNodeType()!= NodeType.FUNCTION_CALL)
            return false;

        final String fName = arg.getName();
        return (logExpNames.contains(fName));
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
     * For ln(x^2) the outer factor is (x^2)^-1, so the full result is (x^2)^-1 * D(x^2). For log
     * the factor is (body*ln(10))^-1, and for exp it is exp(body) again. The body node itself goes
     * into the returned tree. Names outside the three throw IllegalArgumentException.
     */
    private ExpressionNode outerDerivative(String fName, ExpressionNode body){

        if ("exp".equals(fName))  {
            return new FunctionCall("exp", body);
        } else if ("ln".equals(fName))  {
            return new BinaryNode(Operator.POW, body, new ConstantNode(-1));
        } else if ("log".equals(fName))  {
            return new BinaryNode(Operator.POW,
                                  new BinaryNode(Operator.MUL,
                                                 body,
                                                 new FunctionCall("ln",
                                                                  new ConstantNode(10))),
                                  new ConstantNode(-1));
        } else
            throw new IllegalArgumentException("Unknown function '"+fName+"'");
    }

}
