/*
 * Holds the arguments of one function call in order and becomes the parent of each. Children are
 * the arguments by index. The three renderers join each argument's rendering with a separator
 * placed only between items, leaving the brackets to the enclosing FunctionNode. An empty list
 * renders as an empty string.
 */
package rus.sketchpad.helpers.expressions.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.INodeVisitor;
import rus.sketchpad.helpers.expressions.NodeType;

public class ArgListNode extends Node {

    private List arguments = null;

    public ArgListNode(List arguments, int startPos, int endPos) {
        super(NodeType.ARGUMENT_LIST, startPos, endPos);
        // Copies the caller's list, so later changes to that list leave the node unchanged; the
        // argument nodes themselves are shared.
        this.arguments = new ArrayList(arguments);
        // set new parent for argument nodes
        for (Iterator iter = arguments.iterator(); iter.hasNext();) {
            Node argument = (Node) iter.next();
            argument.setParent(this);
        }
    }

    @Override
    public INode child(int i) {
        // An index outside the list makes List.get throw, for example child(2) with two arguments.
        return (INode) arguments.get(i);
    }

    @Override
    public int childrenCount() {
        if (arguments == null) return 0;
        return arguments.size();
    }

    public String toExpression() {
        if (arguments == null || arguments.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        for (Iterator iter = arguments.iterator(); iter.hasNext();) {
            Node argument = (Node) iter.next();
            result.append(argument.toExpression());
            // Example: arguments a and 2 give 'a, 2' with no trailing separator.
            if (iter.hasNext()) result.append(", ");
        }
        return result.toString();
    }

    public String toMathML() {
        if (arguments == null || arguments.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        for (Iterator iter = arguments.iterator(); iter.hasNext();) {
            Node argument = (Node) iter.next();
            result.append(argument.toMathML());
            if (iter.hasNext()){
                result.append("<mo>,</mo>");
            }
        }
        return result.toString();
    }

    public String toJavaScript() {
        if (arguments == null || arguments.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        for (Iterator iter = arguments.iterator(); iter.hasNext();) {
            Node argument = (Node) iter.next();
            result.append(argument.toJavaScript());
            if (iter.hasNext()) result.append(", ");
        }
        return result.toString();
    }

    public List arguments(){
        // Read-only view of the internal copy, so callers cannot add or remove arguments through
        // it.
        return Collections.unmodifiableList(arguments);
    }

    @Override
    public Object accept(INodeVisitor visitor, Object state) {
        return visitor.argumentsList(this, state);
    }
}
