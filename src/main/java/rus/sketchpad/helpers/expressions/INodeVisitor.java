/*
 * Visitor over expression-tree nodes, with one callback for each parser node class. Each callback
 * receives the node and an argument chosen by the caller, and returns an object. This lets
 * implementations pass an accumulator, such as a StringBuilder, through the whole traversal.
 */
package rus.sketchpad.helpers.expressions;

import rus.sketchpad.helpers.expressions.parser.ASTRootNode;
import rus.sketchpad.helpers.expressions.parser.ArgListNode;
import rus.sketchpad.helpers.expressions.parser.ArithmeticNode;
import rus.sketchpad.helpers.expressions.parser.BracketsOperator;
import rus.sketchpad.helpers.expressions.parser.ConstantNode;
import rus.sketchpad.helpers.expressions.parser.FunctionNode;
import rus.sketchpad.helpers.expressions.parser.UnaryOperator;
import rus.sketchpad.helpers.expressions.parser.VarNode;

public interface INodeVisitor {
    Object function(FunctionNode functionNode, Object arg);

    Object argumentsList(ArgListNode argListNode, Object arg);

    Object variable(VarNode varNode, Object arg);

    Object brackets(BracketsOperator sq, Object arg);

    Object constant(ConstantNode constantNode, Object arg);

    Object unary(UnaryOperator unaryOperator, Object arg);

    Object binary(ArithmeticNode arithmeticNode, Object arg);

    Object root(ASTRootNode astRootNode, Object arg);
}
