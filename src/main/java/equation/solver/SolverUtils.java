/*
 * Pattern helpers for the function solvers. findVariableNode recognises f(...) alone, or f(...)
 * plus or minus a constant, optionally unwrapped from one Group. constantTerm reads the same shape
 * and returns the value the call must equal.
 */
package equation.solver;

import expr.BinaryNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.Operator;

public class SolverUtils {
  private SolverUtils() {
  }

  public static ExpressionNode findVariableNode(ExpressionNode node, String varName) {
    if (node instanceof Group) {
      node = node.getChild(0);
    }
    // varName here is the function name being looked for, such as "exp" or "sqrt".
    if (node instanceof FunctionCall && varName.equals(node.getName())) {
      return node;
    }
    if (!(node instanceof BinaryNode)) {
      return null;
    }
    Operator operator = ((BinaryNode) node).getOperator();
    // Only PLUS and MINUS with one FunctionCall and one ConstantNode operand match, in either
    // order; every other shape yields null.
    if (operator == Operator.MINUS || operator == Operator.PLUS) {
      if (node.getChild(0) instanceof FunctionCall && node.getChild(1) instanceof ConstantNode &&
          varName.equals(node.getChild(0).getName())) {
        return node.getChild(0);
      }
      if (node.getChild(0) instanceof ConstantNode && node.getChild(1) instanceof FunctionCall &&
          varName.equals(node.getChild(1).getName())) {
        return node.getChild(1);
      }
    }
    return null;
  }

  /**
   * The method assumes the shape findVariableNode accepts. A node that is neither a FunctionCall
   * nor a BinaryNode fails the cast below.
   */
  public static double constantTerm(ExpressionNode node) {
    if (node instanceof Group) {
      node = node.getChild(0);
    }
    if (node instanceof FunctionCall) {
      return 0.0;
    }
    Operator operator = ((BinaryNode) node).getOperator();
    double absValue;
    // The constant is read from whichever child is not the call.
    if (node.getChild(0) instanceof FunctionCall) {
      absValue = ((Number) node.getChild(1).getValue()).doubleValue();
    } else {
      absValue = ((Number) node.getChild(0).getValue()).doubleValue();
    }
    // the constant is moved to the other side of the equation
    if (Operator.PLUS == operator) {
      // Example: exp(x) + 3 gives -3 and exp(x) - 3 gives 3. With the constant first under MINUS,
      // as in 3 - exp(x), the result is still 3.
      absValue = -absValue;
    }
    return absValue;
  }
}
