/*
 * Leaf node for a number or string literal that keeps the parsed value and renders it. Numbers are
 * written verbatim through String.valueOf, and strings are written in double quotes with escaping
 * chosen for each target format.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class ConstantNode extends Node {

    private final Object value;

    public ConstantNode(NodeType type, Object value, int startPos, int endPos) {
        super(type, startPos, endPos);
        // Java assertions run only when enabled, so without them any type passes here.
        assert type == NodeType.NUMBER || type == NodeType.STRING;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }


    public INode child(int i) {
        throw new ArrayIndexOutOfBoundsException("" + i + " >= 0 ");
    }

    public int childrenCount() {
        return 0;
    }

    public String toString() {
        return "CONSTANT[" + value + "] (" + getStartPosition() + ", " + getEndPosition() + ")";
    }

    public String toExpression() {
        if (getType() == NodeType.NUMBER) return String.valueOf(value);
        String str = String.valueOf(value);
        return "\"" + str.replace("\"", "\\\"") + "\"";
    }

    public String toMathML(){
        if (getType() == NodeType.NUMBER) return "<mn>" + String.valueOf(value) + "</mn>";
        String str = String.valueOf(value);
        // &, < and > are escaped for XML, with & first so the entities added afterwards are not
        // escaped again.
        return "<mn>\"" + str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "\\\"") + "\"</mn>";
    }
    
    public String toJavaScript() {
        if (getType() == NodeType.NUMBER) return String.valueOf(value);
        String str = String.valueOf(value);
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again.
        return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    public Object accept(INodeVisitor visitor, Object state) {
        return visitor.constant(this, state);
    }

}
