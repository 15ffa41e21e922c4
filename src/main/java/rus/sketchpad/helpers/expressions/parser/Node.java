/*
 * Abstract base for nodes of a parsed expression tree. Each node keeps its NodeType, the start and
 * end offsets of the source text it covers, and a settable parent link. Subclasses supply their
 * children through child and childrenCount. Name and value default to null and the variable,
 * function and operator flags to false, so each subclass overrides only what applies to it.
 */
package rus.sketchpad.helpers.expressions.parser;

import rus.sketchpad.helpers.expressions.INode;
import rus.sketchpad.helpers.expressions.NodeType;

public abstract class Node implements INode {

    /**
     * Тип узла.
     */
    private final NodeType type;
    /**
     * Смещение в исходном выражении, начиная с которого узел соответсвует соответствующей
     * части.
     */
    private final int startPosition;
    /**
     * Смещение в исходном выражении, по которое узел соответсвует соответствующей
     * части.
     */
    private final int endPosition;
    /**
     * Родитель дла узла, если он есть.
     */
    private Node parent;

    public Node(NodeType type, int startPosition, int endPosition) {
        this.type = type;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    @Override public NodeType getType() {
        return type;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * Called by a containing node's constructor, as UnaryOperator does for its operand, and left
     * null unless some container sets it.
     */
    public void setParent(Node parent) {
        this.parent = parent;
    }

    @Override public abstract INode child(int i);

    @Override public abstract int childrenCount();

    @Override public String getName() {
        return null;
    }

    @Override public Object getValue() {
        return null;
    }

    @Override public boolean isVariable() {
        return false;
    }

    @Override public boolean isFunction() {
        return false;
    }

    @Override public boolean isOperator() {
        return false;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public String toString() {
        return type + "(" + startPosition + ", " + endPosition + ")";
    }

    /**
     * Dumps the subtree one node per line, indenting each level by one more tab; e.g. a negated
     * variable x gives 'UNARY_MINUS (0, 2)', a newline, then a tab and 'VAR[x] (1, 2)'. Children
     * are cast to Node, so a child of another INode type would throw ClassCastException.
     */
    public String toString(String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(toString());
        final int childCount = childrenCount();
        sb.append("\n");
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                sb.append(((Node) child(i)).toString(prefix + "\t"));
            }
        }
        return sb.toString();
    }

}
