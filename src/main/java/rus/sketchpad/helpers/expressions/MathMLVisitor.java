/*
 * Renders an expression tree as MathML by appending to a single StringBuilder. That builder is
 * passed as the visitor argument and returned from every method. Starting at root, which wraps the
 * output in a math element, each method writes its opening tags, recurses into its children
 * through accept so the matching method runs, then closes its tags. Callers must pass a
 * StringBuilder, since any other argument fails at the cast, and must read the markup from that
 * builder after visiting the root.
 */
package rus.sketchpad.helpers.expressions;

import java.util.Iterator;

import rus.sketchpad.helpers.expressions.parser.ASTRootNode;
import rus.sketchpad.helpers.expressions.parser.ArgListNode;
import rus.sketchpad.helpers.expressions.parser.ArithmeticNode;
import rus.sketchpad.helpers.expressions.parser.BracketsOperator;
import rus.sketchpad.helpers.expressions.parser.ConstantNode;
import rus.sketchpad.helpers.expressions.parser.FunctionNode;
import rus.sketchpad.helpers.expressions.parser.Node;
import rus.sketchpad.helpers.expressions.parser.UnaryOperator;
import rus.sketchpad.helpers.expressions.parser.VarNode;

public class MathMLVisitor implements INodeVisitor {

    /**
     * A function named sqrt is drawn as a radical over its arguments. Any other name becomes an
     * identifier followed by its arguments in an mfenced group, so f(x) gives
     * <mi>f</mi><mfenced><mi>x</mi></mfenced>.
     */
    public Object function(FunctionNode functionNode, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        String s = functionNode.getName();
        if ("sqrt".equals(s)) {
            sb.append("<msqrt>");
            functionNode.arguments().accept(this, sb);
            sb.append("</msqrt>");
        } else {
            sb.append("<mi>").append(s).append("</mi><mfenced>");
            functionNode.arguments().accept(this, sb);
            sb.append("</mfenced>");
        }
        return sb;
    }

    /**
     * A comma operator is placed only between items, so three arguments get two commas and an
     * empty list writes nothing.
     */
    public Object argumentsList(ArgListNode argListNode, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        for (Iterator it = argListNode.arguments().iterator(); it.hasNext(); ) {
            Node node = (Node)it.next();
            node.accept(this, sb);
            if (it.hasNext()) {
                sb.append("<mo>,</mo>");
            }
        }
        return sb;
    }

    public Object variable(VarNode functionNode, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        sb.append("<mi>").append(functionNode.getName()).append("</mi>");
        return sb;
    }

    /**
     * Only the first child is rendered, inside mfenced, which supplies the parentheses.
     */
    public Object brackets(BracketsOperator sq, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        sb.append("<mfenced>");
        sq.child(0).accept(this, sb);
        sb.append("</mfenced>");
        return sb;
    }

    public Object constant(ConstantNode constantNode, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        // Numbers are written verbatim. Other constants are quoted, with & escaped first so that
        // the ampersands of &lt; and &gt; are not escaped again.
        if (constantNode.getType()==NodeType.NUMBER) {
            sb.append("<mn>").append(constantNode.getValue()).append("</mn>");
        } else {
            String value = String.valueOf(constantNode.getValue());
            sb.append("<mn>\"").append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\"", "\\\"")).append("\"</mn>");
        }
        return sb;
    }

    public Object unary(UnaryOperator unaryOperator, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        // A negative operand is wrapped in a row preceded by a minus operator. Otherwise the
        // operand is rendered with no sign at all.
        if (unaryOperator.isNegative()) {
            sb.append("<mrow><mo>-</mo><mrow>");
            unaryOperator.child(0).accept(this, sb);
            sb.append("</mrow></mrow>");
        } else {
            unaryOperator.child(0).accept(this, sb);
        }
        return sb;
    }

    public Object binary(ArithmeticNode arithmeticNode, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        Operator op = arithmeticNode.getOperator();
        // Power and division use two-slot layouts, a superscript and a fraction, with each operand
        // in its own mrow.
        if (op == Operator.POW) {
            sb.append("<msup><mrow>");
            arithmeticNode.child(0).accept(this, sb);
            sb.append("</mrow><mrow>");
            arithmeticNode.child(1).accept(this, sb);
            sb.append("</mrow></msup>");
        } else if (op == Operator.DIV) {
            sb.append("<mfrac><mrow>");
            arithmeticNode.child(0).accept(this, sb);
            sb.append("</mrow><mrow>");
            arithmeticNode.child(1).accept(this, sb);
            sb.append("</mrow></mfrac>");
        } else if (op == Operator.MOD) {
            // modulo is rendered as an infix "mod" operator
            sb.append("<mrow><mrow>");
            arithmeticNode.child(0).accept(this, sb);
            sb.append("</mrow><mo>mod</mo><mrow>");
            arithmeticNode.child(1).accept(this, sb);
            sb.append("</mrow></mrow>");
        } else {
            // All remaining operators render infix: the two operand rows sit around the symbol
            // returned by the operator's getMathML.
            sb.append("<mrow><mrow>");
            arithmeticNode.child(0).accept(this, sb);
            sb.append("</mrow><mo>").append(op.getMathML()).append("</mo><mrow>");
            arithmeticNode.child(1).accept(this, sb);
            sb.append("</mrow></mrow>");
        }
        return sb;
    }

    public Object root(ASTRootNode astRootNode, Object arg) {
        StringBuilder sb = (StringBuilder)arg;
        sb.append("<math>");
        astRootNode.child(0).accept(this, arg);
        sb.append("</math>");
        return sb;
    }
}
