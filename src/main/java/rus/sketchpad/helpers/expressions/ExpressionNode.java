package rus.sketchpad.helpers.expressions;

/**
 * A node of a parsed expression tree that keeps its position in the source text.
 */
public interface ExpressionNode {

    String getSymbol();

    String getName();

    Object getValue();

    Object accept(ExpressionVisitor visitor, Object parameter);

    void replaceChild(ExpressionNode oldNode, ExpressionNode newChild);

    /**
     * Position of expression node in source string
     */
    int getStartPosition();

    int getEndPosition();

    NodeType getType();

    ExpressionNode getParent();

    int getChildCount();

    ExpressionNode getChild(int i);

    ExpressionNode copy();

    /**
     * Tests whether the given node lies below this one in the tree.
     */
    boolean isAncestorOf(ExpressionNode expressionNode);
}
