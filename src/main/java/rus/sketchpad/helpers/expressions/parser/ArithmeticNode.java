/*
 * Binary operator node for +, -, *, /, % and ^ that holds its operator and both operands and makes
 * itself their parent. Child 0 is the left operand and child 1 the right. Each renderer recurses
 * into both operands and puts the operator between them. Power, division and modulo get their own
 * layouts where the target format needs one.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

public class ArithmeticNode extends Node {

    private final Operator operator;
    private Node left;
    private Node right;

    public ArithmeticNode(Operator aOperator, Node aLeft, Node aRight, int startPos, int endPos) {
        super(NodeType.BINARY_OP, startPos, endPos);
        operator = aOperator;
        left = aLeft;
        right = aRight;
        // Both operands must be non-null, since their parent is set here.
        left.setParent(this);
        right.setParent(this);
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean isOperator() {
        return true;
    }

    public INode child(int i) {
        if (i == 0) {
            return left;
        } else if (i == 1) {
            return right;
        } else {
            throw new ArrayIndexOutOfBoundsException("" + i + " > " + 1);
        }
    }

    public int childrenCount() {
        return 2;
    }

    public String toString() {
        return operator + "(" + getStartPosition() + "," + getEndPosition() + ")";
    }

    public String toExpression() {
        // No parentheses are added, so grouping survives only through BracketsOperator nodes:
        // a*(b+c) prints its brackets because they are their own node.
        return left.toExpression() + operator.getOp() + right.toExpression();
    }

    public String toJavaScript(){
        // ^ is not a power operator in JavaScript, so x^2 becomes Math.pow(x, 2).
        if (operator == Operator.POW){
            return "Math.pow(" + left.toJavaScript() + ", " + right.toJavaScript() + ")";
        }else{
            return left.toJavaScript() + operator.getJavaScript() + right.toJavaScript();
        }
    }

    public String toMathML(){
        // Power becomes a superscript, division a stacked fraction and modulo an infix 'mod' word;
        // other operators use the operator's MathML symbol between the operands.
        if (operator == Operator.POW) {
            return "<msup><mrow>" + left.toMathML() + "</mrow><mrow>" + right.toMathML() + "</mrow></msup>";
        }
        if (operator == Operator.DIV) {
            return "<mfrac><mrow>" + left.toMathML() + "</mrow><mrow>" + right.toMathML() + "</mrow></mfrac>";
        }
        if (operator == Operator.MOD) {
            return "<mrow><mrow>" + left.toMathML() + "</mrow><mo>mod</mo><mrow>" + right.toMathML() + "</mrow></mrow>";
        }
        return "<mrow>" + left.toMathML() + "</mrow>" +
                "<mo>" + operator.getMathML() + "</mo>" +
                "<mrow>" + right.toMathML() + "</mrow>";
    }

    public Object accept(INodeVisitor visitor, Object state) {
        return visitor.binary(this, state);
    }

}
