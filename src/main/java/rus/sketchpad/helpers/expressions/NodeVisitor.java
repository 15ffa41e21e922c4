/*
 * Base visitor whose methods, except the one for Blank, descend into all children of the node and
 * then hand back their parameter as received. Subclasses override only the node types they care
 * about. An override that still calls visitChildren keeps the descent going below that node; one
 * that does not stops it there.
 */
package rus.sketchpad.helpers.expressions;

import expr.ArgumentListNode;
import expr.Blank;
import expr.BinaryNode;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;

/**
 * Visitor that walks all child nodes and returns the given parameter unchanged.
 */
public abstract class NodeVisitor implements ExpressionVisitor {

    /**
     * Visits children in index order with the same parameter and drops their return values, so
     * anything a subclass gathers has to go into that shared parameter object.
     */
    protected void visitChildren(ExpressionNode node, Object parameter) {
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            node.getChild(i).accept(this, parameter);
        }
    }

    public Object visit(FunctionCall node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(ArgumentListNode node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(VariableNode node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(BracketsNode node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(ConstantNode node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(Negation node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(BinaryNode node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    public Object visit(Group node, Object parameter) {
        visitChildren(node, parameter);
        return parameter;
    }

    /**
     * Blank is treated as a leaf: its children, if any, are not visited.
     */
    public Object visit(Blank node, Object parameter) {
        return parameter;
    }

}
