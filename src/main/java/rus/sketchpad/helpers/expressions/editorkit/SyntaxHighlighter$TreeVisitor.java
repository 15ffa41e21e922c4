package rus.sketchpad.helpers.expressions.editorkit;

import rus.sketchpad.helpers.expressions.RecursiveVisitor;
import rus.sketchpad.helpers.expressions.parser.FunctionNode;
import rus.sketchpad.helpers.expressions.parser.VarNode;

/**
 * Styles each variable and function span from the tree, then keeps descending so nested calls are
 * styled too.
 */
class SyntaxHighlighter$TreeVisitor extends RecursiveVisitor {

    public Object variable(VarNode varNode, Object arg) {
        SyntaxHighlighter h = (SyntaxHighlighter) arg;
        h.applyStyle(varNode.getStartPosition(), varNode.getEndPosition(), h.getVariableStyle(varNode.getName()));
        return super.variable(varNode, arg);
    }

    /**
     * The span covers the whole call from start to end position. Children are styled afterwards,
     * so their styles override parts of that span.
     */
    public Object function(FunctionNode functionNode, Object arg) {
        SyntaxHighlighter h = (SyntaxHighlighter) arg;
        h.applyStyle(functionNode.getStartPosition(), functionNode.getEndPosition(), h.getFunctionStyle(functionNode.getName()));
        return super.function(functionNode, arg);
    }
}
