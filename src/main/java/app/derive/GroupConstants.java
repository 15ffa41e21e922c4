/*
 * Brings two literal numbers that sit on different levels of a nested binary expression under one
 * operator, so they can be folded together. matches picks a binary node with a binary child,
 * checking the left child first. It requires at least two of the three operands to be
 * ConstantNodes, but not both operands of the inner node. apply then requires the two operators to
 * have equal priority. It rewrites the node with groupLeft or groupRight, and returns null when no
 * listed shape fits.
 */
package app.derive;

import expr.BinaryNode;
import expr.ConstantNode;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Operator;

public class GroupConstants implements SimplifyRule {
    public static final GroupConstants INSTANCE = new GroupConstants();

    private GroupConstants() {
    }

    public boolean matches(ExpressionNode node) {
        if (!(node instanceof BinaryNode)) {
            return false;
        }

        // Names the three operands in reading order: (a op b) op c when the left child is binary,
        // otherwise a op (b op c).
        ExpressionNode a, b, c;
        if (node.getChild(0) instanceof BinaryNode) {
            a = node.getChild(0).getChild(0);
            b = node.getChild(0).getChild(1);
            c = node.getChild(1);
            // When both inner operands are constants the inner node can be folded on its own, so
            // this rule does not match.
            if (a instanceof ConstantNode && b instanceof ConstantNode) {
                return false;
            }
        } else if (node.getChild(1) instanceof BinaryNode) {
            a = node.getChild(0);
            b = node.getChild(1).getChild(0);
            c = node.getChild(1).getChild(1);
            if (b instanceof ConstantNode && c instanceof ConstantNode) {
                return false;
            }
        } else {
            return false;
        }

        int count = 0;

        if (a instanceof ConstantNode) {
            count++;
        }
        if (b instanceof ConstantNode) {
            count++;
        }
        if (c instanceof ConstantNode) {
            count++;
        }

        // Needs two constants among the three operands. For example, (2+x)+3 has a count of 2 and
        // matches, while (x+y)+3 has a count of 1 and is rejected.
        return count >= 2;
    }

    public ExpressionNode apply(ExpressionNode two) {
        BinaryNode topOperation = (BinaryNode) two;
        Operator topLevel = topOperation.getOperator();
        Operator bottomLevel = topOperation.getChild(0) instanceof BinaryNode ? ((BinaryNode) topOperation.getChild(0)).getOperator() :
                ((BinaryNode) topOperation.getChild(1)).getOperator();

        // Only pairs of equal priority, such as + with - or * with /, are regrouped, so (2*x)+3
        // returns null here.
        if (Operator.priority(topLevel) != Operator.priority(bottomLevel)) return null;

        if (two.getChild(0) instanceof BinaryNode) {
            return groupLeft(two);
        } else {
            return groupRight(two);
        }
    }

    private ExpressionNode groupLeft(ExpressionNode two) {
        Operator topLevel = ((BinaryNode) two).getOperator();
        Operator bottomLevel = ((BinaryNode) two.getChild(0)).getOperator();

        expr.ExpressionNode a = (expr.ExpressionNode) two.getChild(0).getChild(0);
        expr.ExpressionNode b = (expr.ExpressionNode) two.getChild(0).getChild(1);
        expr.ExpressionNode c = (expr.ExpressionNode) two.getChild(1);

        if (a instanceof ConstantNode) {
            // With the constant first in the inner pair, (2+x)+3 becomes (2+3)+x and (2-x)+3
            // becomes (2+3)-x.
            return new BinaryNode(bottomLevel, new BinaryNode(topLevel, a, c), b);
        } else if (b instanceof ConstantNode) {
            // With the constant second under a commutative inner operator, (x*2)/4 becomes
            // (2/4)*x.
            if (bottomLevel.isCommutative()) {
                return new BinaryNode(bottomLevel, new BinaryNode(topLevel, b, c), a);
            } else {
                // For a non-commutative inner operator, (a-b)+c becomes a+(c-b) and (a-b)-c
                // becomes a-(b+c). The DIV forms follow the same pattern with * and / in place of
                // + and -.
                if (Operator.MINUS == bottomLevel) {
                    if (Operator.PLUS == topLevel) {
                        return new BinaryNode(Operator.PLUS, a, new BinaryNode(Operator.MINUS, c, b));
                    } else if (Operator.MINUS == topLevel) {
                        return new BinaryNode(Operator.MINUS, a, new BinaryNode(Operator.PLUS, b, c));
                    }
                }
                if (Operator.DIV == bottomLevel) {
                    if (Operator.MUL == topLevel) {
                        return new BinaryNode(Operator.MUL, a, new BinaryNode(Operator.DIV, c, b));
                    } else if (Operator.DIV == topLevel) {
                        return new BinaryNode(Operator.DIV, a, new BinaryNode(Operator.MUL, b, c));
                    }
                }
            }
        }

        // Reached when neither inner operand is a constant, or when the operator pair is not one
        // of those listed.
        return null;
    }

    private ExpressionNode groupRight(ExpressionNode two) {
        Operator topLevel = ((BinaryNode) two).getOperator();
        Operator bottomLevel = ((BinaryNode) two.getChild(1)).getOperator();

        expr.ExpressionNode a = (expr.ExpressionNode) two.getChild(0);
        expr.ExpressionNode b = (expr.ExpressionNode) two.getChild(1).getChild(0);
        expr.ExpressionNode c = (expr.ExpressionNode) two.getChild(1).getChild(1);

        // For a commutative outer operator, the children of the given node itself are swapped,
        // turning a op (b op c) into (b op c) op a, and groupLeft finishes the work. The swap
        // stays on the node even if groupLeft returns null.
        if (topLevel.isCommutative()) {
            ((BinaryNode) two).setLeft((expr.ExpressionNode) two.getChild(1));
            ((BinaryNode) two).setRight(a);
            return groupLeft(two);
        }

        // With b constant, 6-(2+x) becomes (6-2)-x, 6-(2-x) becomes (6-2)+x, and 6/(2*x) becomes
        // (6/2)/x.
        if (b instanceof ConstantNode) {
            if (Operator.MINUS == topLevel) {
                if (Operator.PLUS == bottomLevel) {
                    return new BinaryNode(Operator.MINUS, new BinaryNode(Operator.MINUS, a, b), c);
                } else if (Operator.MINUS == bottomLevel) {
                    return new BinaryNode(Operator.PLUS, new BinaryNode(Operator.MINUS, a, b), c);
                }
            }
            if (Operator.DIV == topLevel) {
                if (Operator.MUL == bottomLevel) {
                    return new BinaryNode(Operator.DIV, new BinaryNode(Operator.DIV, a, b), c);
                } else if (Operator.DIV == bottomLevel) {
                    return new BinaryNode(Operator.MUL, new BinaryNode(Operator.DIV, a, b), c);
                }
            }
        }
        // With c constant, 6-(x+2) becomes (6-2)-x and 6-(x-2) becomes (6+2)-x. The DIV forms
        // follow the same pattern with * and /.
        if (c instanceof ConstantNode) {
            if (Operator.MINUS == topLevel) {
                if (Operator.PLUS == bottomLevel) {
                    return new BinaryNode(Operator.MINUS, new BinaryNode(Operator.MINUS, a, c), b);
                } else if (Operator.MINUS == bottomLevel) {
                    return new BinaryNode(Operator.MINUS, new BinaryNode(Operator.PLUS, a, c), b);
                }
            }
            if (Operator.DIV == topLevel) {
                if (Operator.MUL == bottomLevel) {
                    return new BinaryNode(Operator.DIV, new BinaryNode(Operator.DIV, a, c), b);
                } else if (Operator.DIV == bottomLevel) {
                    return new BinaryNode(Operator.DIV, new BinaryNode(Operator.MUL, a, c), b);
                }
            }
        }

        // Reached when the outer operator is neither MINUS nor DIV, or when neither b nor c is a
        // constant.
        return null;
    }

    @Override
    public String toString() {
        return "group constants";
    }
}
