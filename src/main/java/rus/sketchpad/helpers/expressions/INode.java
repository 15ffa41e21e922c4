/*
 * A node of a parsed expression tree. It renders itself as expression text, MathML or JavaScript,
 * and exposes its source span, type, parent and indexed children. It dispatches to a visitor
 * through accept.
 */
package rus.sketchpad.helpers.expressions;

public interface INode {

    public String toExpression();

    /**
     * Dump to MathML.
     *
     */
    String toMathML();

    public String toJavaScript();

    String getName();

    Object getValue();

    public boolean isVariable();

    public boolean isFunction();

    public boolean isOperator();


    Object accept(INodeVisitor visitor, Object arg);

    int getStartPosition();

    int getEndPosition();

    NodeType getType();

    INode getParent();

    int childrenCount();

    INode child(int child);
}
