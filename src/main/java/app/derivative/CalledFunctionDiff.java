package app.derivative;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.runtime.RuntimeFunctionLibrary;

import expr.BinaryNode;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.VariableNode;

/**
 * Chain rule for a call of another function of the sheet, f(A): the call becomes diff(f, A) times
 * a pending derivative call on A. diff is the runtime's derivative function: it takes the function
 * object f (named by its id) and gives f'(A), from f's own expression when it has one.
 * Calls of the runtime library's functions and of internal "__" functions are left to their own
 * rules.
 */
public class CalledFunctionDiff extends DiffRule {

    /** Name of the runtime's derivative function (RuntimeFunctionLibrary.DerivativeFunction). */
    public static final String RUNTIME_DIFF = "diff";

    /**
     * Used only to tell the runtime library's own function names apart from the sheet's functions.
     */
    private static final RuntimeFunctionLibrary LIBRARY = new RuntimeFunctionLibrary();

    public CalledFunctionDiff(String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode arg, String diffVar) {
        if (arg.getNodeType() != NodeType.FUNCTION_CALL)
            return false;

        // Only one-argument calls are taken, and only those not named with "__" or after a library
        // function.
        final String fName = arg.getName();
        // Under the runtime's own name the emitted diff(f, A) would be taken for a derivative
        // call again; such rule sets leave f(A) to the runtime's diff as a whole.
        return !RUNTIME_DIFF.equals(functionName)
                && ((FunctionCall) arg).getArguments().getChildCount() == 1
                && !fName.startsWith("__")
                && !LIBRARY.hasFunction(fName);
    }

    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar) {
        // Example: f(x^2) becomes diff(f, x^2) times the still pending derivative of x^2.
        FunctionCall fc = (FunctionCall) node;
        ExpressionNode body = (ExpressionNode) fc.getArguments().getChild(0);

        // The argument appears twice in the result. The copy inside the diff call keeps it a
        // separate node from the one given to makeDerivative.
        return new BinaryNode(Operator.MUL,
                new FunctionCall(RUNTIME_DIFF, new VariableNode(fc.getName()), (ExpressionNode) body.copy()),
                makeDerivative(body, diffVar));
    }

    @Override
    public String toString() {
        return "diff called function";
    }
}
