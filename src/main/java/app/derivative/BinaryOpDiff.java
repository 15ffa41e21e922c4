/*
 * Differentiates a binary operation by rewriting it into a new tree that follows the sum,
 * difference, product, quotient and power rules. The operand derivatives are not worked out here.
 * Each one is left as a pending derivative call, made by makeDerivative on a copy of the operand,
 * so that other rules can reduce it later. Operators other than MUL, DIV, PLUS, MINUS and POW give
 * null.
 */
package app.derivative;

import rus.sketchpad.helpers.expressions.Node;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.expressions.evaluation.BaseEvaluator;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.ConstantNode;
import expr.ExpressionNode;
import expr.FunctionCall;

public class BinaryOpDiff extends DiffRule {


    public BinaryOpDiff(String functionName) {
        super(functionName);
    }

    @Override
    protected boolean accepts(ExpressionNode node, String diffVar) {
        // Any binary operation matches, whatever its operator and whether or not it contains
        // diffVar; operators the switch does not handle still match here and then produce null.
        return (node.getNodeType()==NodeType.BINARY_OP);
    }

    @Override
    public Node differentiateNode(ExpressionNode node, String diffVar) {

        BinaryNode binNode = (BinaryNode) node;
        Operator op = binNode.getOperator();

        ExpressionNode left = (ExpressionNode) binNode.getChild(0);
        FunctionCall leftDerivative = makeDerivative(left, diffVar);
        ExpressionNode right = (ExpressionNode) binNode.getChild(1);
        FunctionCall rightDerivative = makeDerivative(right, diffVar);

        ExpressionNode result = null;

        switch (op) {
            case MUL:
                // Product rule: for u*v the result is D(u)*v + D(v)*u, where D(...) is the pending
                // derivative call and u and v are the original operand nodes.
                result = new BinaryNode(Operator.PLUS,
                                        new BinaryNode(op, leftDerivative, right),
                                        new BinaryNode(op, rightDerivative, left));
                break;
            case DIV:
                // Quotient rule: for u/v the result is (D(u)*v - D(v)*u) / v^2, and the squared
                // denominator gets its own copy of v.
                result = new BinaryNode(Operator.DIV,
                                        new BinaryNode(Operator.MINUS,
                                                       new BinaryNode(Operator.MUL,
                                                                      leftDerivative,
                                                                      right),
                                                       new BinaryNode(Operator.MUL,
                                                                      rightDerivative,
                                                                      left)),
                                        new BinaryNode(Operator.POW,
                                                       (ExpressionNode) right.copy(),
                                                       new ConstantNode(2)));
                break;
            // Sum and difference rule: the incoming node is reused with its operands replaced by
            // their derivative calls, so u-v becomes D(u)-D(v) and the caller's tree is changed in
            // place.
            case PLUS:
            case MINUS:
                binNode.setLeft(leftDerivative);
                binNode.setRight(rightDerivative);
                result = binNode;
            break;
            case POW:

                // Example: for x^3 the exponent is read as the double 3.0 and newRight holds 2.0,
                // giving (3 * x^2.0) * D(x), where the original exponent node becomes the
                // coefficient.
                if (NodeType.NUMBER == right.getNodeType()){//(A^c)' = c*A^(c-1)*A'
                    double power = BaseEvaluator.toDouble(right.getValue());

                    ConstantNode newRight = new ConstantNode(NodeType.NUMBER, power-1);
                    result = new BinaryNode(Operator.MUL,
                                            new BinaryNode(Operator.MUL,
                                                           right,
                                                           new BinaryNode(Operator.POW,
                                                                          left,
                                                                          newRight)),
                                            leftDerivative);

                } else {//(A^B)' = A^B*(B'*ln(A) + B*A'/A)
                    // The original A^B node is the leading factor, and copies of A and B are used
                    // inside the sum, so the two factors do not share those subtrees.
                    result = new BinaryNode(Operator.MUL, 
                                            node,
                                            new BinaryNode(Operator.PLUS,
                                                           new BinaryNode(Operator.MUL,
                                                                          leftDerivative,
                                                                          new BinaryNode(Operator.DIV,
                                                                                         (ExpressionNode) right.copy(),
                                                                                         (ExpressionNode) left.copy())),
                                                           new BinaryNode(Operator.MUL,
                                                                          rightDerivative,
                                                                          new FunctionCall("ln",
                                                                                           new ArgumentListNode((ExpressionNode) left.copy())))));
                }
                break;
            default:
                // Unknown operators give null, and differentiateNode passes that null straight
                // back to its caller.
                result = null;
                break;
        }

        return result;

    }

    @Override
    public String toString () {
        return "diff operator";
    }
}
