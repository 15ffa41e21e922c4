/*
 * Moves unary sign nodes outward or removes them. It handles signs on the operands of sums,
 * differences, products and quotients, and on the first argument of the listed odd and even
 * functions. Binary rewrites edit the given node in place and may wrap it in a new negative
 * Negation. At most one sign is handled per call, so nested signs need repeated applications.
 * Function rewrites build a new call, and null means nothing matched.
 */
package app.derive;

import gnu.trove.THashSet;

import java.util.Set;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.FunctionCall;
import expr.Negation;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

public class PropagateSign implements SimplifyRule {
    public static final PropagateSign INSTANCE = new PropagateSign();

    /**
     * Names treated as even: any sign wrapper on the argument is dropped.
     */
    private final Set evenFunctions;
    /**
     * Names treated as odd: a negative sign on the argument moves outside the call.
     */
    private final Set oddFunctions;

    private PropagateSign() {
        this.evenFunctions = new THashSet();
        this.oddFunctions = new THashSet();
        oddFunctions.add("sin");
        oddFunctions.add("tg");
        oddFunctions.add("ctg");
        oddFunctions.add("sign");

        evenFunctions.add("abs");
        evenFunctions.add("cos");
    }

    public boolean matches(ExpressionNode node) {
        return NodeType.BINARY_OP == node.getNodeType() || NodeType.FUNCTION_CALL == node.getNodeType();
    }

    public ExpressionNode apply(ExpressionNode two) {
        if (NodeType.BINARY_OP == two.getNodeType()) {
            return propagateBinary(two);
        } else if (NodeType.FUNCTION_CALL == two.getNodeType()) {
            return propagateFunction(two);
        } else {
            return null;
        }
    }

    private ExpressionNode propagateBinary(ExpressionNode two) {
        final BinaryNode binary = (BinaryNode) two;

        final expr.ExpressionNode leftNode = (expr.ExpressionNode) binary.getChild(0);
        final expr.ExpressionNode rightNode = (expr.ExpressionNode) binary.getChild(1);

        if (Operator.PLUS == binary.getOperator()) {
            // Any UNARY_OP child is cast to Negation, which may be positive or negative. Here
            // (-a)+(-b) becomes -(a+b), with this node reused inside the new Negation.
            if (NodeType.UNARY_OP == leftNode.getNodeType() && NodeType.UNARY_OP == rightNode.getNodeType()) {
                final Negation leftNeg = (Negation) leftNode;
                final Negation rightNeg = (Negation) rightNode;
                if (leftNeg.isNegative() && rightNeg.isNegative()) {
                    binary.setLeft((expr.ExpressionNode) leftNeg.getChild(0));
                    binary.setRight((expr.ExpressionNode) rightNeg.getChild(0));
                    return new Negation(binary, true);
                }
            }
            // The right sign is handled before the left: a+(-b) becomes a-b, while a+(+b) only
            // loses the wrapper.
            if (NodeType.UNARY_OP == rightNode.getNodeType()) {
                final Negation rightNeg = (Negation) rightNode;
                if (rightNeg.isNegative()) {
                    binary.setOperator(Operator.MINUS);
                }
                binary.setRight((expr.ExpressionNode) rightNeg.getChild(0));
                return binary;
            }
            if (NodeType.UNARY_OP == leftNode.getNodeType()) {
                // -a + b -> b - a
                final Negation leftNeg = (Negation) leftNode;
                // A positive wrapper is dropped, while a negative one turns (-a)+b into b-a by
                // swapping the operands.
                if (!leftNeg.isNegative()) {
                    binary.setLeft((expr.ExpressionNode) leftNeg.getChild(0));
                } else {
                    binary.setOperator(Operator.MINUS);
                    binary.setLeft(rightNode);
                    binary.setRight((expr.ExpressionNode) leftNeg.getChild(0));
                }
                return binary;
            }
        }
        if (Operator.MINUS == binary.getOperator()) {
            // (+a)-b loses the wrapper and (-a)-b becomes -(a+b). When both sides carry signs,
            // only the left one is handled in this call.
            if (NodeType.UNARY_OP == leftNode.getNodeType()) {
                final Negation leftNeg = (Negation) leftNode;
                if (!leftNeg.isNegative()) {
                    binary.setLeft((expr.ExpressionNode) leftNeg.getChild(0));
                } else {
                    binary.setOperator(Operator.PLUS);
                    binary.setLeft((expr.ExpressionNode) leftNeg.getChild(0));
                    return new Negation(binary, true);
                }
                return binary;
            }
            // a-(-b) becomes a+b, and a positive wrapper is only removed.
            if (NodeType.UNARY_OP == rightNode.getNodeType()) {
                final Negation rightNeg = (Negation) rightNode;
                if (rightNeg.isNegative()) {
                    binary.setOperator(Operator.PLUS);
                }
                binary.setRight((expr.ExpressionNode) rightNeg.getChild(0));
                return binary;
            }
        }
        // A sign on either operand moves outside the whole product or quotient, so (-a)*b and
        // a/(-b) both become -(a op b). The left operand is checked first.
        if (Operator.MUL == binary.getOperator() || Operator.DIV == binary.getOperator()) {
            if (NodeType.UNARY_OP == leftNode.getNodeType()) {
                final Negation leftNeg = (Negation) leftNode;
                binary.setLeft((expr.ExpressionNode) leftNeg.getChild(0));
                return leftNeg.isNegative() ? new Negation(binary, true) : binary;
            }
            if (NodeType.UNARY_OP == rightNode.getNodeType()) {
                final Negation rightNeg = (Negation) rightNode;
                binary.setRight((expr.ExpressionNode) rightNeg.getChild(0));
                return rightNeg.isNegative() ? new Negation(binary, true) : binary;
            }
        }

        // Also reached for other operators, or when neither child is a sign node.
        return null;
    }

    private ExpressionNode propagateFunction(ExpressionNode two) {
        final FunctionCall functionCall = (FunctionCall) two;
        final String function = functionCall.getName();
        final int paramCount = functionCall.getArguments().getChildCount();
        // A call with no arguments has no sign to move.
        if (0 == paramCount) return null;
        // The first child of the call is taken as its argument list. Only the first argument is
        // inspected, and the rebuilt calls carry only that argument.
        final ExpressionNode param = two.getChild(0).getChild(0);
        // sin(-x) becomes -sin(x), while a positive wrapper on an odd function's argument is left
        // alone.
        if (oddFunctions.contains(function) && NodeType.UNARY_OP == param.getNodeType() && ((Negation) param).isNegative()) {
            return new Negation(new FunctionCall(function, new ArgumentListNode((expr.ExpressionNode) param.getChild(0))), true);
        } else if (evenFunctions.contains(function) && NodeType.UNARY_OP == param.getNodeType()) {
            return new FunctionCall(function, new ArgumentListNode((expr.ExpressionNode) param.getChild(0)));
        } else {
            return null;
        }
    }


    public String toString() {
        return "propagate sign";
    }
}
