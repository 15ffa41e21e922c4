/*
 * Base visitor that walks an entire expression tree. Each callback only visits the node's children
 * in index order, passing the same argument, and returns that argument unchanged. Subclasses
 * override just the callbacks they need. An override that does not call visitChildren stops the
 * descent below that node.
 */
package rus.sketchpad.helpers.expressions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.expressions.parser.ASTRootNode;
import rus.sketchpad.helpers.expressions.parser.ArgListNode;
import rus.sketchpad.helpers.expressions.parser.ArithmeticNode;
import rus.sketchpad.helpers.expressions.parser.BracketsOperator;
import rus.sketchpad.helpers.expressions.parser.ConstantNode;
import rus.sketchpad.helpers.expressions.parser.FunctionNode;
import rus.sketchpad.helpers.expressions.parser.Node;
import rus.sketchpad.helpers.expressions.parser.UnaryOperator;
import rus.sketchpad.helpers.expressions.parser.VarNode;

public abstract class RecursiveVisitor implements INodeVisitor {
    private static final Log log = LogFactory.getLog(RecursiveVisitor.class);

    /**
     * Visits depth-first, left to right, and reads the child count once before the loop. Values
     * returned by the children's accept are discarded, so results can only build up through arg.
     */
    protected void visitChildren(Node node, Object arg) {
        for (int i = 0, n = node.childrenCount(); i < n; i++) {
            INode c = node.child(i);
            c.accept(this, arg);
        }
    }

    public Object function(FunctionNode functionNode, Object arg) {
        visitChildren(functionNode, arg);
        return arg;
    }

    public Object argumentsList(ArgListNode argListNode, Object arg) {
        visitChildren(argListNode, arg);
        return arg;
    }

    public Object variable(VarNode varNode, Object arg) {
        visitChildren(varNode, arg);
        return arg;
    }

    public Object brackets(BracketsOperator sq, Object arg) {
        visitChildren(sq, arg);
        return arg;
    }

    public Object constant(ConstantNode constantNode, Object arg) {
        visitChildren(constantNode, arg);
        return arg;
    }

    public Object unary(UnaryOperator unaryOperator, Object arg) {
        visitChildren(unaryOperator, arg);
        return arg;
    }

    public Object binary(ArithmeticNode arithmeticNode, Object arg) {
        visitChildren(arithmeticNode, arg);
        return arg;
    }

    public Object root(ASTRootNode astRootNode, Object arg) {
        visitChildren(astRootNode, arg);
        return arg;
    }
}
