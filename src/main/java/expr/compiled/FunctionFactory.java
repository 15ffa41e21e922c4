/*
 * Compiles an expression tree against a Runtime into a CompiledExpression, optionally with named
 * parameters given by varNames.
 */
package expr.compiled;

import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.runtime.Runtime;

public interface FunctionFactory {
  public CompiledExpression compile(ExpressionNode node, Runtime context);
  public CompiledExpression compile(ExpressionNode node, String[] varNames, Runtime context);

}
