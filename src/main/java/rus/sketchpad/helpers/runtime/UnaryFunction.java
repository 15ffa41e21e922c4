package rus.sketchpad.helpers.runtime;

import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.evaluation.TypeConversions;

/**
 * Base for one-argument functions; the varargs call converts only the first argument to double.
 */
public abstract class UnaryFunction extends BaseFunction implements Function1D {
  public Double eval(Object... args) {
    // Only args[0] is read; an empty array throws ArrayIndexOutOfBoundsException and extra
    // arguments are ignored.
    return eval(TypeConversions.toDouble(args[0]));
  }

  public int getArity() {
    return 1;
  }

  @Override
  public Class getArgumentType(int index) {
    // Any index other than 0 is rejected.
    if (index != 0) {
      throw new IllegalArgumentException("only 0 index supported");
    }
    return Number.class;
  }
}
