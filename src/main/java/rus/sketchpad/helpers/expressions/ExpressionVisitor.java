/*
 * Visitor over expression trees, with one visit overload per concrete node class from the expr
 * package. Each overload is given an arbitrary parameter and returns an Object.
 * ExpressionNode.accept takes such a visitor and parameter, so what both values mean is set by
 * each implementation.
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

public interface ExpressionVisitor {

    public Object visit(FunctionCall node, Object parameter);

    public Object visit(ArgumentListNode node, Object parameter);

    public Object visit(VariableNode node, Object parameter);

    public Object visit(BracketsNode node, Object parameter);

    public Object visit(ConstantNode node, Object parameter);

    public Object visit(Negation node, Object parameter);

    public Object visit(BinaryNode node, Object parameter);

    public Object visit(Group node, Object parameter);

    public Object visit(Blank node, Object parameter);

}
