package rus.sketchpad.helpers.runtime;

import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.expressions.evaluation.TypeConversions;

public abstract class BinaryFunction extends BaseFunction implements EvaluableFunction {
  public Double eval(Object... args) {
    // Extra arguments are ignored; fewer than two raise ArrayIndexOutOfBoundsException.
    return eval(TypeConversions.toDouble(args[0]), TypeConversions.toDouble(args[1]));
  }

  public int getArity() {
    return 2;
  }

  @Override
  public Class getArgumentType(int index) {
    if (index != 0 && index != 1) {
      throw new IllegalArgumentException("only (0,1) index supported");
    }
    return Number.class;
  }
}
