/*
 * Combines a product or quotient of powers of one variable into a single power, so x^2*x becomes
 * x^(2+1) and x^5/x^2 becomes x^(5-2). apply reads each side either as a bare variable with
 * exponent 1 or as a variable raised with POW. It returns null when either side has another shape
 * or when the two variable names differ. The new exponent is built as an unevaluated sum or
 * difference.
 */
package app.derive;

import expr.BinaryNode;
import expr.ConstantNode;
import expr.VariableNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

public class MergePowers implements SimplifyRule {
    public static final MergePowers INSTANCE = new MergePowers();

    private MergePowers() {
    }

    public boolean matches(ExpressionNode node) {
        if (node.getNodeType() != NodeType.BINARY_OP) return false;
        Operator o = ((BinaryNode) node).getOperator();
        return o == Operator.MUL || o == Operator.DIV;
    }

    public ExpressionNode apply(ExpressionNode two) {
        final BinaryNode node = ((BinaryNode) two);
        Operator topLevelOperator = node.getOperator();

        ExpressionNode left = node.getChild(0);
        ExpressionNode right = node.getChild(1);

        VariableNode leftVariable;
        expr.ExpressionNode leftPower;
        if (left.getNodeType() == NodeType.VARIABLE) {
            leftVariable = ((VariableNode) left);
            // A bare variable counts as power 1, so x*x^3 becomes x^(1+3).
            leftPower = new ConstantNode(1);
        } else if (left.getNodeType() == NodeType.BINARY_OP && ((BinaryNode) left).getOperator() == Operator.POW) {
            // Only a variable base is merged, so (x+1)^2*(x+1) returns null.
            if (((BinaryNode) left).getChild(0).getNodeType() != NodeType.VARIABLE) return null;
            leftVariable = ((VariableNode) ((BinaryNode) left).getChild(0));
            leftPower = ((expr.ExpressionNode) ((BinaryNode) left).getChild(1));
        } else {
            return null;
        }

        String leftVar = leftVariable.getName();

        expr.ExpressionNode rightPower;
        // The right side must use the same variable name as the left side, so x*y returns null.
        if (right.getNodeType() == NodeType.VARIABLE && leftVar.equals(right.getName())) {
            rightPower = new ConstantNode(1);
        } else if (right.getNodeType() == NodeType.BINARY_OP && ((BinaryNode) right).getOperator() == Operator.POW) {
            final ExpressionNode variable = ((BinaryNode) right).getChild(0);
            if (variable.getNodeType() != NodeType.VARIABLE || !leftVar.equals(variable.getName()))
                return null;
            rightPower = (expr.ExpressionNode) ((BinaryNode) right).getChild(1);
        } else {
            return null;
        }

        // MUL adds the exponents and DIV subtracts them, with the left exponent kept first:
        // x^2/x^5 gives x^(2-5).
        final BinaryNode power = new BinaryNode(
                topLevelOperator == Operator.MUL ? Operator.PLUS : Operator.MINUS,
                leftPower, rightPower);

        // The left variable node and both exponent subtrees are placed directly into the result.
        final BinaryNode result = new BinaryNode(Operator.POW, leftVariable, power);

        return result;
    }

    public String toString() {
        return "merge powers";
    }
}
