/*
 * Expression tree node for a unary plus or minus applied to one operand. It adopts the operand as
 * its only child. It renders itself as expression text, JavaScript or MathML, or hands itself to a
 * visitor.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class UnaryOperator extends Node {

    private final Node operand;

    /**
     * Признак унарный минус/плюс.
     */
    private final boolean negative;

    public UnaryOperator(int startPosition, int endPosition, boolean negative, Node operand) {
        super(NodeType.UNARY_OP, startPosition, endPosition);
        this.negative = negative;
        this.operand = operand;
        // Links the operand back to this node, so a walk up from the operand reaches the operator.
        this.operand.setParent(this);
    }

    @Override public INode child(int i) {
        if (i == 0) {
            return operand;
        }
        // Only index 0 exists; every other index throws.
        throw new ArrayIndexOutOfBoundsException("" + i + " >= 0 ");
    }

    @Override public int childrenCount() {
        return 1;
    }

    public boolean isNegative() {
        return negative;
    }

    public String toString() {
        if (negative) {
            return "UNARY_MINUS (" + getStartPosition() + ", " + getEndPosition() + ")";
        }
        return "UNARY_PLUS (" + getStartPosition() + ", " + getEndPosition() + ")";
    }

    @Override public String toExpression() {
        if (negative) {
            return "-" + operand.toExpression();
        }
        return "+" + operand.toExpression();
    }

    /**
     * Minus wraps the operand in parentheses, so an operand rendered as 'a-b' becomes '-(a-b)'
     * rather than '-a-b'; plus is dropped entirely.
     */
    @Override public String toJavaScript() {
        if (negative) {
            return "-(" + operand.toJavaScript() + ")";
        }
        return operand.toJavaScript();
    }

    @Override public String toMathML() {
        if (negative) {
            return "<mrow><mo>-</mo><mrow>" + operand.toMathML() + "</mrow></mrow>";
        }
        return operand.toMathML();
    }

    /**
     * Double dispatch: routes to the visitor's unary callback.
     */
    @Override public Object accept(INodeVisitor v, Object param) {
        return v.unary(this, param);
    }

}
