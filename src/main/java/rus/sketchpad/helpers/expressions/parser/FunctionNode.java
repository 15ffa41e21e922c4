/*
 * Call node built by the parser from a name token and its bracketed arguments. The single child is
 * the ArgListNode, which this node adopts as parent. Renderers emit the name followed by the
 * rendered arguments in round brackets, and in MathML as an identifier followed by an mfenced
 * group.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class FunctionNode extends Node {

    private final String name;
    private final ArgListNode arguments;

    public FunctionNode(String name, ArgListNode arguments, int startPos, int endPos) {
        super(NodeType.FUNCTION_CALL, startPos, endPos);
        this.arguments = arguments;
        this.arguments.setParent(this);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArgListNode arguments() {
        return arguments;
    }

    public INode child(int i) {
        if (i == 0) {
            return arguments;
        } else {
            throw new ArrayIndexOutOfBoundsException(" " + i + " > 0");
        }
    }

    public int childrenCount() {
        return 1;
    }


    public String toExpression() {
        return name + "(" + arguments.toExpression() + ")";
    }

    public String toMathML(){
        return "<mi>" + name + "</mi><mfenced>" + arguments.toMathML() + "</mfenced>";
    }

    public String toJavaScript(){
        // JavaScript output pads the brackets with spaces, for example 'f( x, 2 )'.
        return name + "( " + arguments.toJavaScript() + " )";
    }

    public Object accept(INodeVisitor visitor, Object state) {
        return visitor.function(this, state);
    }
    
}
