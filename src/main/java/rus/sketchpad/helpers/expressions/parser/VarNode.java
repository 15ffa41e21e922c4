/*
 * Leaf node of an expression tree that names a variable. It reports itself as a variable and has
 * no children. It renders the name unchanged as expression text and JavaScript, or wrapped in a
 * MathML mi element.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class VarNode extends Node {

    private final String name;

    public VarNode(String name, int startPosition, int endPosition) {
        super(NodeType.VARIABLE, startPosition, endPosition);
        this.name = name;
    }

    @Override public String getName() {
        return name;
    }

    @Override public boolean isVariable() {
        return true;
    }

    /**
     * No children exist, so every index, including 0, throws.
     */
    @Override public INode child(int i) {
        throw new ArrayIndexOutOfBoundsException("" + i + " >= 0 ");
    }

    @Override public int childrenCount() {
        return 0;
    }

    public String toString() {
        return "VAR[" + name + "] (" + getStartPosition() + ", " + getEndPosition() + ")";
    }

    public String toExpression() {
        return name;
    }

    public String toJavaScript() {
        return name;
    }

    public String toMathML() {
        return "<mi>" + name + "</mi>";
    }

    /**
     * Routes to the visitor's variable callback.
     */
    public Object accept(INodeVisitor v, Object param) {
        return v.variable(this, param);
    }
}
