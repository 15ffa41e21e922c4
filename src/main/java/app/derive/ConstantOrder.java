/*
 * Reorders binary operations so literal numbers move to the front of an expression and closer to
 * each other. apply tries three rewrites in turn: putting a number on the left of a commutative
 * operator, re-associating a nested pair on the left, and re-associating a nested pair on the
 * right. The first rewrite that fits wins, and null means the node is unchanged. The first rewrite
 * edits the given node in place, while the other two build new nodes around the existing subtrees.
 * A nested ConstantChecker visitor decides whether a subtree contains any variable.
 */
package app.derive;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.Blank;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;

public class ConstantOrder implements SimplifyRule {
    public static final ConstantOrder INSTANCE = new ConstantOrder();

    /**
     * The visitor has no fields, so one static copy serves every call.
     */
    private static final ConstantChecker constantChecker = new ConstantChecker();

    protected ConstantOrder() {
    }

    /**
     * Accepts every binary operation; apply decides whether any rewrite fits and returns null when
     * none does.
     */
    public boolean matches(ExpressionNode node) {
        return node.getNodeType() == NodeType.BINARY_OP;
    }

    public ExpressionNode apply(ExpressionNode two) {
        final BinaryNode op = (BinaryNode) two;
        final Operator top = op.getOperator();

        final expr.ExpressionNode left = (expr.ExpressionNode) op.getChild(0);
        final expr.ExpressionNode right = (expr.ExpressionNode) op.getChild(1);

        // Moves a number left across a commutative operator in place, so x*3 becomes 3*x. Because
        // the two children must differ in node type, a pair of numbers such as 3*4 is never
        // swapped back and forth on every pass.
        if (top.isCommutative() && (left.getNodeType() != right.getNodeType()) && (right.getNodeType() == NodeType.NUMBER)) {
            op.setLeft(right);
            op.setRight(left);
            return op;
        }

        // Left nesting of the form (p bottom q) top r, where bottom is PLUS under PLUS or MINUS,
        // or MUL under MUL or DIV. The rewrite is skipped when r is constant.
        if (left.getNodeType() == NodeType.BINARY_OP) {
            final BinaryNode leftOp = (BinaryNode) left;
            Operator bottom = leftOp.getOperator();
            if ((Operator.PLUS == bottom && (Operator.PLUS == top || Operator.MINUS == top))
                    || (Operator.MUL == bottom && (Operator.MUL == top || Operator.DIV == top))) {
                if (!isConstant(right)) {
                    // When the number is first in the inner pair, (2+x)-y becomes 2+(x-y), so the
                    // number rises to the outer left.
                    if (isNumber(leftOp.getChild(0)) && !isConstant(leftOp.getChild(1))) {
                        return new BinaryNode(bottom,
                                ((expr.ExpressionNode) leftOp.getChild(0)),
                                new BinaryNode(top,
                                        ((expr.ExpressionNode) leftOp.getChild(1)),
                                        right));
                    } else if (isNumber(leftOp.getChild(1)) && !isNumber(leftOp.getChild(0))) {
                        // When the number is second and bottom is commutative, (x+3)+y becomes
                        // 3+(x+y).
                        if (bottom.isCommutative()) {
                            return new BinaryNode(bottom,
                                    ((expr.ExpressionNode) leftOp.getChild(1)),
                                    new BinaryNode(top,
                                            ((expr.ExpressionNode) leftOp.getChild(0)),
                                            right));
                        } else if (top.isCommutative()) {
                            // Otherwise, if top is commutative, (q bottom n) top r becomes (r
                            // bottom n) top q.
                            return new BinaryNode(top,
                                    new BinaryNode(bottom,
                                            right,
                                            ((expr.ExpressionNode) leftOp.getChild(1))),
                                    ((expr.ExpressionNode) leftOp.getChild(0)));
                        }
                    }
                }
            }
        }

        // Mirror case for right nesting of the form l top (p bottom q): top is PLUS over PLUS or
        // MINUS, or MUL over MUL or DIV, and l must not be constant.
        if (right.getNodeType() == NodeType.BINARY_OP) {
            final BinaryNode rightOp = (BinaryNode) right;
            Operator bottom = rightOp.getOperator();
            if ((Operator.PLUS == top && (Operator.PLUS == bottom || Operator.MINUS == bottom))
                    || (Operator.MUL == top && (Operator.MUL == bottom || Operator.DIV == bottom))) {
                if (!isConstant(left)) {
                    // When the number is last in the inner pair, x+(y-2) becomes (x+y)-2, pushing
                    // the number to the outer right.
                    if (isNumber(rightOp.getChild(1)) && !isNumber(rightOp.getChild(0))) {
                        return new BinaryNode(bottom,
                                new BinaryNode(top,
                                        left,
                                        ((expr.ExpressionNode) right.getChild(0))),
                                ((expr.ExpressionNode) rightOp.getChild(1)));
                    } else if (isNumber(rightOp.getChild(0)) && !isConstant(rightOp.getChild(1))) {
                        // When the number is first and bottom is commutative, x*(2*y) becomes
                        // (x*y)*2.
                        if (bottom.isCommutative()) {
                            return new BinaryNode(bottom,
                                    new BinaryNode(top,
                                            left,
                                            ((expr.ExpressionNode) right.getChild(1))),
                                    ((expr.ExpressionNode) rightOp.getChild(0)));
                        } else if (top.isCommutative()) {
                            // When the number is first, bottom is not commutative and top is,
                            // x+(2-y) becomes 2+(x-y).
                            return new BinaryNode(top,
                                    ((expr.ExpressionNode) rightOp.getChild(0)),
                                    new BinaryNode(bottom,
                                            left,
                                            ((expr.ExpressionNode) right.getChild(1))));
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Wider than isNumber: it accepts a literal or any subtree whose leaves hold no variable, such
     * as 2*3 or sin(2).
     */
    private boolean isConstant(ExpressionNode node) {
        if (node instanceof ConstantNode) {
            return true;
        } else {
            return (Boolean) node.accept(constantChecker, null);
        }
    }

    /**
     * Only a literal ConstantNode counts here; the method is protected, so a subclass may override
     * it.
     */
    protected boolean isNumber(ExpressionNode node) {
        return node instanceof ConstantNode;
    }

    public String toString() {
        return "constant order transform";
    }

    /**
     * Answers true when a subtree holds no VariableNode. Negations, brackets, groups and both
     * sides of a binary node pass the question down to their children, and blanks count as
     * constant.
     */
    private static final class ConstantChecker implements ExpressionVisitor {
        public Boolean visitFunction(FunctionCall node, Object data) {
            return visitArgs(node.getArguments(), data);
        }

        /**
         * Every argument must be constant. The loop stops at the first argument that is not, and
         * an empty argument list yields true.
         */
        public Boolean visitArgs(ArgumentListNode node, Object data) {
            int I = node.getChildCount();
            for (int i = 0; i < I; i++) {
                if (!((Boolean) node.getChild(i).accept(this, data))) {
                    return false;
                }
            }
            return true;
        }

        public Boolean visitVariable(VariableNode node, Object data) {
            return false;
        }

        public Boolean visitWrapper(BracketsNode node, Object data) {
            return (Boolean) node.getChild(0).accept(this, data);
        }

        public Boolean visitNumber(ConstantNode node, Object data) {
            return true;
        }

        public Boolean visitNegation(Negation node, Object data) {
            return (Boolean) node.getChild(0).accept(this, data);
        }

        /**
         * The && short-circuits, so the right child is visited only when the left child is
         * constant.
         */
        public Boolean visitBinary(BinaryNode node, Object data) {
            return (Boolean) node.getChild(0).accept(this, data) && (Boolean) node.getChild(1).accept(this, data);
        }

        public Boolean visitGroup(Group node, Object data) {
            return (Boolean) node.getChild(0).accept(this, data);
        }

        public Boolean visitBlank(Blank node, Object data) {
            return true;
        }

        /**
         * The visit overloads are what accept calls; each one forwards to the typed method above
         * it.
         */
        public Object visit(FunctionCall node, Object data) {
            return visitFunction(node, data);
        }

        public Object visit(ArgumentListNode node, Object data) {
            return visitArgs(node, data);
        }

        public Object visit(VariableNode node, Object data) {
            return visitVariable(node, data);
        }

        public Object visit(BracketsNode node, Object data) {
            return visitWrapper(node, data);
        }

        public Object visit(ConstantNode node, Object data) {
            return visitNumber(node, data);
        }

        public Object visit(Negation node, Object data) {
            return visitNegation(node, data);
        }

        public Object visit(BinaryNode node, Object data) {
            return visitBinary(node, data);
        }

        public Object visit(Group node, Object data) {
            return visitGroup(node, data);
        }

        public Object visit(Blank node, Object data) {
            return visitBlank(node, data);
        }

    }
}
