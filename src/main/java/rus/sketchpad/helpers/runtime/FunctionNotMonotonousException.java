/*
 * Evaluator exception subtype that only carries a message, so callers can catch it apart from
 * other EvaluatorExceptions.
 */
package rus.sketchpad.helpers.runtime;

import rus.sketchpad.helpers.expressions.evaluation.EvaluatorException;

public class FunctionNotMonotonousException extends EvaluatorException {
  public FunctionNotMonotonousException(String message) {
    super(message);
  }
}
