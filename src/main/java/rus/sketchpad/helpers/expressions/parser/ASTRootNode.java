/*
 * Wraps the top expression of a parse as the root of the tree, together with the first and last
 * tokens of the input so callers can walk the token chain. It reports exactly one child, and each
 * renderer delegates to that child: MathML output is enclosed in a math element and JavaScript
 * output ends with a semicolon. accept dispatches to the visitor's root callback.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class ASTRootNode extends Node {

    private final Node child;
    private Token head;
    private Token tail;

    public ASTRootNode(Node child, Token head, Token tail, int startPos, int endPos) {
        super(NodeType.ROOT, startPos, endPos);
        this.child = child;
        this.head = head;
        this.tail = tail;
    }

    public Token getHead() {
        return head;
    }

    public Token getTail() {
        return tail;
    }

    @Override
    public INode child(int i) {
        if (i == 0) {
            return child;
        }
        throw new ArrayIndexOutOfBoundsException("Only one child exist, but got index " + i);
    }

    @Override
    public int childrenCount() {
        return 1;
    }

    public String toExpression(){
        return child.toExpression();
    }

    public String toMathML(){
        return "<math>" + child.toMathML() + "</math>";
    }

    public String toJavaScript(){
        return child.toJavaScript() + ";";
    }

    @Override
    public Object accept(INodeVisitor visitor, Object state) {
        return visitor.root(this, state);
    }
}
