package expr.compiled;

import rus.sketchpad.helpers.RealFunctionValue;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.DoubleExpression;
import rus.sketchpad.helpers.expressions.Evaluator;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.runtime.Runtime;

public class ExprNodes {

  private ExprNodes() {
    // No one instantiates, but we've provided a constructor.
  }

  /**
   * Returns null whatever arguments it receives.
   */
  static class NullEvaluator implements CompiledExpression {
    @Override
    public Object eval(Object ... args) {
      return null;
    }
  }


  static final class NaNNode extends DoubleNode {
    @Override
    public double evalDouble() {
      return Double.NaN;
    }
  }

  /**
   * Two-parameter function. The assert checks the args length only when assertions are enabled.
   */
  static final class BinaryFunctionNode implements CompiledExpression, EvaluableFunction, RealFunctionValue {
    final DoubleExpression body;
    final double[] args;
    final Runtime context;

    public BinaryFunctionNode(DoubleExpression body, double[] args,
        Runtime context) {
      assert args.length == 2;
      this.body = body;
      this.args = args;
      this.context = context;
    }

    @Override
    public double eval(double x, double y) {
      // Both slots are written before the body runs, because the body reads them from the shared
      // array.
      args[0] = x;
      args[1] = y;
      return body.evalDouble();
    }

    @Override
    public double eval(double ... args) {
      if (args.length != this.args.length) {
        throw new IllegalArgumentException("args length should be " + this.args.length);
      }
      // The varargs path checks the count and then delegates to the two-argument form.
      return eval(args[0],args[1]);
    }

    @Override
    public Double eval(Object ... args) {
      if (args.length != this.args.length) {
        throw new IllegalArgumentException("args length should be " + this.args.length);
      }
      return eval(context.toDouble(args[0]),context.toDouble(args[1]));
    }
  }

  /**
   * One-parameter counterpart of BinaryFunctionNode, with the same write-then-evaluate order on a
   * single slot.
   */
  static final class UnaryFunctionNode implements CompiledExpression, Function1D, RealFunctionValue {
    final DoubleExpression body;
    final double[] args;
    final Runtime context;

    public UnaryFunctionNode(DoubleExpression body, double[] args,
        Runtime context) {
      assert args.length == 1;
      this.body = body;
      this.args = args;
      this.context = context;
    }

    @Override
    public double eval(double x) {
      args[0] = x;
      return body.evalDouble();
    }

    @Override
    public double eval(double ... args) {
      if (args.length != this.args.length) {
        throw new IllegalArgumentException("args length should be " + this.args.length);
      }
      return eval(args[0]);
    }

    @Override
    public Double eval(Object ... args) {
      if (args.length != this.args.length) {
        throw new IllegalArgumentException("args length should be " + this.args.length);
      }
      return eval(context.toDouble(args[0]));
    }
  }

  /**
   * Function whose parameters are copied into the shared args array before the body runs. Any
   * number of parameter slots is accepted.
   */
  static final class NaryFunctionNode implements CompiledExpression, RealFunctionValue {
    final DoubleExpression body;
    final double[] args;
    final Runtime context;

    public NaryFunctionNode(DoubleExpression body, double[] args, Runtime context) {
      assert args != null;
      this.body = body;
      this.args = args;
      this.context = context;
    }

    @Override
    public double eval(double ... args) {
      if (args.length != this.args.length) {
        throw new IllegalArgumentException("args length should be " + this.args.length);
      }
      // The caller's values are copied into the shared array, not stored by reference, so later
      // changes to the caller's array do not reach the body.
      System.arraycopy(args, 0, this.args, 0, args.length);
      return body.evalDouble();
    }

    @Override
    public Object eval(Object ... args) {
      if (args.length != this.args.length) {
        throw new IllegalArgumentException("args length should be " + this.args.length);
      }
      // Each argument is converted in order through the runtime before the body is evaluated.
      for (int i = 0; i < this.args.length; i++) {
        this.args[i] = context.toDouble(args[i]);
      }
      return body.evalDouble();
    }
  }

  static final class PowNode extends DoubleNode {
    final DoubleExpression left;
    final DoubleExpression right;

    public PowNode(DoubleExpression left, DoubleExpression right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public double evalDouble() {
      // Math.pow rules apply; for example, pow(-8, 1.0/3) is NaN, not -2.
      return Math.pow(left.evalDouble(), right.evalDouble());
    }
  }

  static final class DivNode extends DoubleNode {
    final DoubleExpression left;
    final DoubleExpression right;

    public DivNode(DoubleExpression left, DoubleExpression right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public double evalDouble() {
      // IEEE division throws nothing. For example, 1/0 gives Infinity and 0/0 gives NaN.
      return left.evalDouble() / right.evalDouble();
    }
  }

  static final class MulNode extends DoubleNode {
    final DoubleExpression left;
    final DoubleExpression right;

    public MulNode(DoubleExpression left, DoubleExpression right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public double evalDouble() {
      return left.evalDouble() * right.evalDouble();
    }
  }

  static final class SubNode extends DoubleNode {
    final DoubleExpression left;
    final DoubleExpression right;

    public SubNode(DoubleExpression left, DoubleExpression right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public double evalDouble() {
      // Left is evaluated before right, which matters only if evaluation has side effects.
      return left.evalDouble() - right.evalDouble();
    }
  }

  static final class AddNode extends DoubleNode {
    final DoubleExpression left;
    final DoubleExpression right;

    public AddNode(DoubleExpression left, DoubleExpression right) {
      this.left = left;
      this.right = right;
    }

    @Override
    public double evalDouble() {
      return left.evalDouble() + right.evalDouble();
    }
  }

  static final class FunctionCallNode extends ObjectNode {
    final CompiledExpression function;
    final CompiledExpression[] argNodes;
    /**
     * The buffer is reused across calls and is excluded from Java serialization by transient.
     */
    final transient Object[] argValues;

    public FunctionCallNode(CompiledExpression function, CompiledExpression[] argNodes) {
      this.function = function;
      this.argNodes = argNodes;
      this.argValues = new Object[argNodes.length];
    }

    @Override
    public Object eval() {
      // Argument nodes are evaluated in order before the call, so the function receives the same
      // array instance filled with this call's values.
      for (int i = 0; i < argValues.length; i++) {
        argValues[i] = argNodes[i].eval();
      }
      return function.eval(argValues);
    }
  }

  static final class BinaryCallNode extends DoubleNode {
    final EvaluableFunction op;
    final DoubleExpression left;
    final DoubleExpression right;

    public BinaryCallNode(EvaluableFunction eval, DoubleExpression left, DoubleExpression right) {
      this.op = eval;
      this.left = left;
      this.right = right;
    }

    @Override
    public double evalDouble() {
      // Both operands are evaluated, left first, and then passed to the two-argument function.
      return op.eval(left.evalDouble(),right.evalDouble());
    }
  }

  static final class UnaryCallNode extends DoubleNode {
    final Function1D fn;
    final DoubleExpression arg;

    public UnaryCallNode(Function1D fn, DoubleExpression arg) {
      this.fn = fn;
      this.arg = arg;
    }

    @Override
    public double evalDouble() {
      return fn.eval(arg.evalDouble());
    }
  }

  static final class NegNode extends DoubleNode {
    final DoubleExpression operand;

    public NegNode(DoubleExpression operand) {
      this.operand = operand;
    }

    @Override
    public double evalDouble() {
      return -operand.evalDouble();
    }
  }


  static final class VariableNode extends ObjectNode {
    final Runtime context;
    final String name;

    public VariableNode(Runtime context, String name) {
      this.context = context;
      this.name = name;
    }

    @Override
    public Object eval() {
      // The variable is looked up by name on every evaluation, so each evaluation sees the
      // runtime's current value.
      return context.getVariable(name);
    }
  }

  static final class ArrayElementNode extends DoubleNode {
    final double[] values;
    final int index;

    public ArrayElementNode(double[] values, int index) {
      this.values = values;
      this.index = index;
    }

    @Override
    public double evalDouble() {
      // The element is read at evaluation time, so writes made into the shared array before
      // evaluation are seen.
      return values[index];
    }
  }

  static final class ConstantNode extends DoubleNode {
    final double value;

    public ConstantNode(double value) {
      this.value = value;
    }

    @Override
    public double evalDouble() {
      return value;
    }
  }

  static final class ObjectConstantNode extends ObjectNode {
    final Object value;

    public ObjectConstantNode(Object value) {
      this.value = value;
    }

    @Override
    public Object eval() {
      return value;
    }
  }

  static final class ObjectToDoubleNode extends DoubleNode {
    final Runtime context;
    final CompiledExpression node;

    public ObjectToDoubleNode(Runtime context, CompiledExpression node) {
      this.context = context;
      this.node = node;
    }

    @Override
    public double evalDouble() {
      // Any object result is converted to a double by the runtime's rules.
      return context.toDouble(node.eval());
    }
  }

  /**
   * Every argument-taking eval ignores its arguments and returns evalDouble(). A double node can
   * therefore serve directly as a function of zero, one or two arguments.
   */
  abstract static class DoubleNode implements Evaluator,
      EvaluableFunction, Function1D {

    @SuppressWarnings({"ManualNumericCast"})
    @Override
    public Double eval(Object ... args) {
      // The primitive result is autoboxed to Double.
      return evalDouble();
    }

    @Override
    public double eval(double x) {
      return evalDouble();
    }

    @Override
    public double eval(double x, double y) {
      return evalDouble();
    }
  }

  abstract static class ObjectNode extends BaseNode {

    /**
     * The varargs are ignored, and the object value comes from the no-argument eval.
     */
    @Override
    public Object eval(Object ... args) {
      return eval();
    }

    public abstract Object eval();
  }

  /**
   * Empty common base of the object-valued nodes.
   */
  abstract static class BaseNode implements CompiledExpression {

  }
}
