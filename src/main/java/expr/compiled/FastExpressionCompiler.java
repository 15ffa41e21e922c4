/*
 * Compiles a parsed expression tree into a tree of numeric evaluator nodes by walking it with a
 * visitor that carries a VariableContext: the runtime, the ordered parameter names and a double
 * array that parameter references read by index. Function names are resolved against the runtime
 * once, at compile time, and calls with one or two numeric arguments get dedicated call nodes.
 * Binary operators first try shapes that read a parameter slot or a numeric literal directly, then
 * fall back to generic nodes; integer powers from -4 to 4 become plain multiplication. The
 * constructor flags decide whether unknown names throw while compiling and whether runtime
 * variables are frozen into constants.
 */
package expr.compiled;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.CompiledExpression;
import rus.sketchpad.helpers.expressions.Evaluator;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.ExpressionVisitor;
import rus.sketchpad.helpers.expressions.Function1D;
import rus.sketchpad.helpers.expressions.FunctionMetadata;
import rus.sketchpad.helpers.expressions.NodeType;
import rus.sketchpad.helpers.expressions.Operator;
import rus.sketchpad.helpers.runtime.Runtime;

import expr.ArgumentListNode;
import expr.BinaryNode;
import expr.Blank;
import expr.BracketsNode;
import expr.ConstantNode;
import expr.FunctionCall;
import expr.Group;
import expr.Negation;
import expr.VariableNode;

public class FastExpressionCompiler implements FunctionFactory {

	private final static Log log = LogFactory.getLog(FastExpressionCompiler.class);

	/**
	 * Shared zero-length parameter array for compiling without parameters, so no parameter slot
	 * can be read.
	 */
	private static final double[] emptyValues = new double[0];

	/**
	 * Shared node returned by toEvaluator whenever a child compiled to null.
	 */
	private static final ExprNodes.NaNNode zeroEvaluator = new ExprNodes.NaNNode();

	/**
	 * When true, a variable that is neither a parameter nor a runtime variable throws while
	 * compiling rather than being compiled to a lookup by name.
	 */
	private final boolean strictVariables;

	/**
	 * When true, calling a function the runtime does not define throws while compiling.
	 */
	private final boolean strictFunctions;

	/**
	 * When true, a runtime variable's value is read once at compile time and stored as a constant,
	 * so later changes to it in the runtime are not seen.
	 */
	private final boolean inlineConstants;

	/**
	 * Lenient compiler: no strict checks and no inlining.
	 */
	public FastExpressionCompiler() {
		this(false, false, false);
	}

	public FastExpressionCompiler(boolean strictVariables, boolean strictFunctions, boolean inlineConstants) {
		this.strictVariables = strictVariables;
		this.strictFunctions = strictFunctions;
		this.inlineConstants = inlineConstants;
	}

	/**
	 * Compiles without parameters, so every variable goes through the runtime; the visitor's
	 * result is returned as is, with no Evaluator wrapping.
	 */
	public CompiledExpression compile(ExpressionNode expression, Runtime runtime) {
		FastEvalVisitor visitor = new FastEvalVisitor();
		return (CompiledExpression) expression.accept(visitor, new VariableContext(runtime, emptyValues, Collections.EMPTY_LIST));
	}

	/**
	 * Parameters are bound by position in variables; with a repeated name indexOf always finds the
	 * first slot, so later duplicates are never read.
	 */
	public CompiledExpression compile(ExpressionNode expression, String[] variables, Runtime runtime) {
		FastEvalVisitor visitor = new FastEvalVisitor();
		// This one array is shared by every parameter node built below and by the wrapper returned
		// at the end, so whatever it holds when the expression is evaluated is what the parameter
		// references read.
		double[] variableValues = new double[variables.length];
		Evaluator expr = toEvaluator(
				(CompiledExpression) expression.accept(visitor, new VariableContext(runtime, variableValues, Arrays
						.asList(variables))), runtime);

		// Picks a wrapper by parameter count; for example compiling "x*y" with {"x","y"} gives a
		// BinaryFunctionNode over a two-slot array in which x is slot 0 and y is slot 1.
		switch (variables.length) {
			case 0:
				return expr;
			case 1:
				return new ExprNodes.UnaryFunctionNode(expr, variableValues, runtime);
			case 2:
				return new ExprNodes.BinaryFunctionNode(expr, variableValues, runtime);
			default:
				return new ExprNodes.NaryFunctionNode(expr, variableValues, runtime);
		}
	}

	/**
	 * Resolves the function once from the runtime, compiles the arguments, and picks the most
	 * direct node for the kind of function found; it is reached only through the visitor, after
	 * the strictFunctions check.
	 */
	private CompiledExpression compileFunctionCall(FastEvalVisitor visitor, FunctionCall call, VariableContext context) {
		String name = call.getName();
		// May be null when the name is unknown and strictFunctions is off; the instanceof tests
		// below are then all false.
		CallableFunction mathFunction = context.runtime.getFunction(name);
		ArgumentListNode argumentList = call.getArgumentList();
		CompiledExpression[] args = new CompiledExpression[argumentList.getChildCount()];
		int i = 0;
		List list = argumentList.getChildren();

		// Holds only for a non-null function: its metadata decides per position whether an
		// argument is compiled as a function object or as a value.
		if (mathFunction instanceof CallableFunction) {
			FunctionMetadata metadata = mathFunction.getMetadata();
			for (int j = 0; j < args.length; j++) {
				// A declared type that Function1D can be assigned to marks a parameter that takes
				// a function, as in a derivative call, so the argument is compiled by
				// compileFunctionArgument rather than to a number.
				Class argumentType = metadata.getArgumentType(j);
				ExpressionNode argument = (ExpressionNode) list.get(j);

				//special treatment of special arguments
				if (argumentType != null && argumentType.isAssignableFrom(Function1D.class))
					args[j] = compileFunctionArgument(argument, visitor, context);
				else
					args[j] = (CompiledExpression) argument.accept(visitor, context);
			}
		} else for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			// Without a resolved function there is no metadata, so every argument is compiled as a
			// plain value; i counts positions only on this path.
			ExpressionNode argument = (ExpressionNode) iterator.next();
			args[i++] = (CompiledExpression) argument.accept(visitor, context);
		}

		//known internal functions might be compiled to avoid extra level of indirection
		if (mathFunction instanceof Function1D) {
			// A one-argument function with any other argument count fails here at compile time
			// rather than when evaluated.
			Function1D f1 = (Function1D) mathFunction;
			if (args.length != 1)
				throw argumentMismatch(name);
			// The argument is turned into a numeric Evaluator, wrapped for conversion if it
			// produced an object.
			Evaluator arg0 = toEvaluator(args[0], context.runtime);
			return new ExprNodes.UnaryCallNode(f1, arg0);
		} else if (mathFunction instanceof EvaluableFunction) {
			// Two-argument functions get their own node; any other argument count throws.
			EvaluableFunction evaluable = (EvaluableFunction) mathFunction;
			// For example max(x) with one argument throws "Arguments number mismatch for function
			// max".
			if (args.length != 2) throw argumentMismatch(name);
			Evaluator arg0 = toEvaluator(args[0], context.runtime);
			Evaluator arg1 = toEvaluator(args[1], context.runtime);
			return new ExprNodes.BinaryCallNode(evaluable, arg0, arg1);
		} else if (mathFunction instanceof Evaluator) {
			return (Evaluator) mathFunction;
		} else {
			// Generic path for other function kinds and for unresolved names, keeping the compiled
			// argument nodes as they are.
			return new ExprNodes.FunctionCallNode(mathFunction, args);
		}
	}

	/**
	 * Contexts with zero or one parameter are handled; with more, only a variable that names a
	 * Function1D is, anything else throws. A variable that already names a Function1D in the
	 * runtime is used directly.
	 */
	private CompiledExpression compileFunctionArgument(ExpressionNode argument, FastEvalVisitor visitor, VariableContext context) {
		// Assigned exactly once on each path, so the anonymous node below can capture it.
		Function1D function;
		// With one parameter the argument is recompiled as a one-parameter function of that same
		// name, so "x^2" inside the call becomes a function of x.
		if (context.values.length == 1) {
			if (argument instanceof VariableNode) {
				Object variable = context.runtime.getVariable(argument.getName());
				if (variable instanceof Function1D)
					function = (Function1D) variable;
				else
					function = (Function1D) compile(argument, (String[]) context.names.toArray(new String[context.names.size()]),
							context.runtime);
			} else
				function = (Function1D) compile(argument, (String[]) context.names.toArray(new String[context.names.size()]),
						context.runtime);
		} else if (context.values.length == 0) {
			// Without parameters a variable is first looked up as an existing function object;
			// failing that its compiled node is cast, which throws ClassCastException unless that
			// node is a Function1D.
			if (argument instanceof VariableNode) {
				Object variable = context.runtime.getVariable(argument.getName());
				if (variable instanceof Function1D)
					function = (Function1D) variable;
				else
					function = (Function1D) (CompiledExpression) argument.accept(visitor, context);
			} else {
				// A non-variable argument is compiled through the public compile with the
				// context's names; the cast requires the resulting Evaluator to also be a
				// Function1D.
				Evaluator evaluator = (Evaluator) compile(argument, (String[]) context.names
						.toArray(new String[context.names.size()]), context.runtime);
				function = (Function1D) evaluator;
			}
		} else if (argument instanceof VariableNode
				&& context.runtime.getVariable(argument.getName()) instanceof Function1D) {
			// A function object named by its id is a function of its own variable, whatever the
			// parameters around it (diff(f, A) in a derivative of a two-variable expression).
			function = (Function1D) context.runtime.getVariable(argument.getName());
		} else {
			// Reached with two or more parameters when the argument is not a variable naming a
			// Function1D.
			throw new UnsupportedOperationException("only 0 or 1 argument cases supported");
		}
		// The function object is handed to the called function through an ObjectNode, not
		// evaluated to a number.
		return new ExprNodes.ObjectNode() {
			@Override
			public Object eval() {
				return function;
			}
		};
	}

	/**
	 * Parameters win over runtime variables of the same name, because the parameter lookup comes
	 * first.
	 */
	private CompiledExpression compileVariable(FastEvalVisitor visitor, VariableNode var, VariableContext context) {
		String name = var.getName();
		Runtime runtime = context.runtime;
		//lookup function parameters
		int indexOf = context.names.indexOf(name);
		// A parameter compiles to a read of its slot in the shared array, for example slot 1 for y
		// in {"x","y"}.
		if (indexOf >= 0) {
			double[] values = context.values;
			return new ExprNodes.ArrayElementNode(values, indexOf);
		}
		//lookup runtime
		if (runtime.hasVariable(name) && inlineConstants) {
			// Read now, at compile time, and frozen into the node.
			Object value = runtime.getVariable(name);
			return new ExprNodes.ObjectConstantNode(value);
		}
		// Otherwise the node keeps the runtime and the name.
		return new ExprNodes.VariableNode(runtime, name);
	}

	/**
	 * Numbers are converted to double once at compile time; any other literal stays an object
	 * constant.
	 */
	private static CompiledExpression compileConstant(FastEvalVisitor visitor, ConstantNode constant, VariableContext context) {
		Runtime runtime = context.runtime;
		if (NodeType.NUMBER == constant.getNodeType()) {
			double num = runtime.toDouble(constant.getValue());
			return new ExprNodes.ConstantNode(num);
		} else {
			Object value = constant.getValue();
			return new ExprNodes.ObjectConstantNode(value);
		}
	}

	/**
	 * The operand is compiled first in both cases, so strict-name errors inside it surface either
	 * way.
	 */
	private static CompiledExpression compileNegation(FastEvalVisitor visitor, Negation neg, VariableContext context) {
		CompiledExpression operand = (CompiledExpression) neg.getChild(0).accept(visitor, context);
		// A Negation that is not negative adds no node of its own.
		if (!neg.isNegative())
			return operand;
		else {
			Evaluator evaluator = toEvaluator(operand, context.runtime);
			return new ExprNodes.NegNode(evaluator);
		}
	}

	/**
	 * Tries specialised shapes from most to least specific; each helper returns null when it does
	 * not apply, either because the variable is not a parameter or the operator is not one of
	 * PLUS, MINUS, DIV, MUL or POW. A subtree can therefore be compiled more than once before one
	 * shape matches, and only the returned node is kept.
	 */
	private static CompiledExpression compileBinary(FastEvalVisitor visitor, BinaryNode binary, VariableContext context) {
		CompiledExpression result;
		ExpressionNode child1 = binary.getChild(0);
		ExpressionNode child2 = binary.getChild(1);
		// Literal on the left, variable on the right: "2 - x" with x a parameter becomes a node
		// computing 2 - values[index].
		if (NodeType.NUMBER == child1.getNodeType() && NodeType.VARIABLE == child2.getNodeType()) {
			if ((result = compileConstantOpVariable(visitor, binary, context)) != null) {
				return result;
			}
		}
		if (NodeType.VARIABLE == child1.getNodeType() && NodeType.NUMBER == child2.getNodeType()) {
			if ((result = compileVariableOpConstant(visitor, binary, context)) != null) {
				return result;
			}
		}
		// A literal with any right operand, including another literal: "2 + 3" is computed on
		// every evaluation, not folded to 5.
		if (NodeType.NUMBER == child1.getNodeType()) {
			if ((result = compileConstantOpExpr(visitor, binary, context)) != null) {
				return result;
			}
		}
		if (NodeType.VARIABLE == child1.getNodeType()) {
			if ((result = compileVariableOpExpr(visitor, binary, context)) != null) {
				return result;
			}
		}
		if (NodeType.VARIABLE == child2.getNodeType()) {
			if ((result = compileExprOpVariable(visitor, binary, context)) != null) {
				return result;
			}
		}
		// Reached when no shape matched, for example for a runtime variable combined with a
		// non-literal, or for an operator outside the five arithmetic ones.
		return compileGenericBinary(visitor, binary, context);
	}

	/**
	 * Reads the parameter slot directly instead of going through a child node; returns null when
	 * the variable is not a parameter or the operator is not handled.
	 */
	private static CompiledExpression compileConstantOpVariable(FastEvalVisitor visitor, BinaryNode binary,
			VariableContext context) {
		// The literal is converted before the variable is checked, so the conversion runs even
		// when this shape is then rejected.
		final double constant = context.runtime.toDouble(binary.getChild(0).getValue());
		final String variableName = binary.getChild(1).getName();
		if (context.names.contains(variableName)) {
			final int index = context.names.indexOf(variableName);
			final double[] values = context.values;
			// Operators without a case fall out of the switch to the null return.
			switch (binary.getOperator()) {
				case PLUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return constant + values[index];
						}
						public String toString() {
							return "FAST_PLUS[" + constant + " + vars(" + index + ")]";
						}
					};
				case MINUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return constant - values[index];
						}
						public String toString() {
							return "FAST_MINUS[" + constant + " - vars(" + index + ")]";
						}
					};
				case DIV:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return constant / context.values[index];
						}
						public String toString() {
							return "FAST_DIV[" + constant + " / vars(" + index + ")]";
						}
					};
				case MUL:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return constant * values[index];
						}
						public String toString() {
							return "FAST_MUL[" + constant + " * vars(" + index + ")]";
						}
					};
				case POW:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return Math.pow(constant, values[index]);
						}
						public String toString() {
							return "FAST_POW[" + constant + " ^ vars(" + index + ")]";
						}
					};
			}
		}
		return null;
	}

	/**
	 * Mirror of compileConstantOpVariable with the parameter on the left; "x / 4" with x in slot 0
	 * computes values[0] / 4.0.
	 */
	private static CompiledExpression compileVariableOpConstant(FastEvalVisitor visitor, BinaryNode binary,
			VariableContext context) {
		final String variableName = binary.getChild(0).getName();
		final double constant = context.runtime.toDouble(binary.getChild(1).getValue());
		if (context.names.contains(variableName)) {
			final int index = context.names.indexOf(variableName);
			final double[] values = context.values;
			switch (binary.getOperator()) {
				case PLUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return values[index] + constant;
						}
						public String toString() {
							return "FAST_PLUS[ vars(" + index + ") + " + constant + "]";
						}
					};
				case MINUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return values[index] - constant;
						}
						public String toString() {
							return "FAST_MINUS[ vars(" + index + ") - " + constant + "]";
						}
					};
				case DIV:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return values[index] / constant;
						}
						public String toString() {
							return "FAST_DIV[ vars(" + index + ") / " + constant + "]";
						}
					};
				case MUL:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return values[index] * constant;
						}
						public String toString() {
							return "FAST_MUL[ vars(" + index + ") * " + constant + "]";
						}
					};
				case POW:
					// Integer exponents from -4 to 4 become multiplication; for example "x ^ 3"
					// evaluates v*v*v, and "x ^ 2.5" gets null here and falls back to the Math.pow
					// node below.
					Evaluator evaluator = compileVariablePower(context, index, constant);
					if (evaluator != null) {
						return evaluator;
					}
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return Math.pow(values[index], constant);
						}
						public String toString() {
							return "FAST_POW[ vars(" + index + ") ^ " + constant + "]";
						}
					};
			}
		}
		return null;
	}

	/**
	 * Keeps the literal as a double and evaluates the right operand once per call; the right child
	 * is compiled before the operator is checked, so it is compiled even when null is returned.
	 */
	private static CompiledExpression compileConstantOpExpr(FastEvalVisitor visitor, BinaryNode binary,
			VariableContext context) {
		Runtime runtime = context.runtime;
		final double constant = runtime.toDouble(binary.getChild(0).getValue());
		final Evaluator expression = toEvaluator((CompiledExpression) binary.getChild(1).accept(visitor, context), runtime);
		switch (binary.getOperator()) {
			case PLUS:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = expression.evaluate();
						return constant + value;
					}
				};
			case MINUS:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = expression.evaluate();
						return constant - value;
					}
				};
			case DIV:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = expression.evaluate();
						return constant / value;
					}
				};
			case MUL:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = expression.evaluate();
						return constant * value;
					}
				};
			case POW:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = expression.evaluate();
						return Math.pow(constant, value);
					}
				};
		}
		// An unhandled operator lets compileBinary try the remaining shapes and finally the
		// generic node.
		return null;
	}

	/**
	 * Parameter on the left, any expression on the right; returns null when the name is a runtime
	 * variable rather than a parameter.
	 */
	private static CompiledExpression compileVariableOpExpr(FastEvalVisitor visitor, BinaryNode binary,
			VariableContext context) {
		Runtime runtime = context.runtime;
		final String variableName = binary.getChild(0).getName();
		// Compiled before the parameter check, so this work is repeated if compileBinary later
		// tries another shape.
		final Evaluator expression = toEvaluator((CompiledExpression) binary.getChild(1).accept(visitor, context), runtime);
		if (context.names.contains(variableName)) {
			final int index = context.names.indexOf(variableName);
			final double[] values = context.values;
			switch (binary.getOperator()) {
				case PLUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							double value = expression.evaluate();
							return values[index] + value;
						}
					};
				case MINUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							double value = expression.evaluate();
							return values[index] - value;
						}
					};
				case DIV:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							double value = expression.evaluate();
							return values[index] / value;
						}
					};
				case MUL:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							double value = expression.evaluate();
							return values[index] * value;
						}
					};
				case POW:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							double value = expression.evaluate();
							return Math.pow(values[index], value);
						}
					};
			}
		}
		return null;
	}

	/**
	 * Any expression on the left, a parameter on the right; "(x+1) * y" with {"x","y"} reads y
	 * from slot 1 after evaluating x+1.
	 */
	private static CompiledExpression compileExprOpVariable(FastEvalVisitor visitor, BinaryNode binary,
			VariableContext context) {
		Runtime runtime = context.runtime;
		final Evaluator expression = toEvaluator((CompiledExpression) binary.getChild(0).accept(visitor, context), runtime);
		final String variableName = binary.getChild(1).getName();
		if (context.names.contains(variableName)) {
			final int index = context.names.indexOf(variableName);
			final double[] values = context.values;
			switch (binary.getOperator()) {
				case PLUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return expression.evaluate() + values[index];
						}
					};
				case MINUS:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return expression.evaluate() - values[index];
						}
					};
				case DIV:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return expression.evaluate() / values[index];
						}
					};
				case MUL:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return expression.evaluate() * values[index];
						}
					};
				case POW:
					return new ExprNodes.DoubleNode() {
						public double evaluate() {
							return Math.pow(expression.evaluate(), values[index]);
						}
					};
			}
		}
		return null;
	}

	/**
	 * Builds a node over two evaluators; arithmetic operators get typed nodes and any other
	 * operator gets a node that converts both sides and calls the operator itself.
	 */
	private static CompiledExpression compileGenericBinary(FastEvalVisitor visitor, BinaryNode binary, VariableContext context) {
		final Runtime runtime = context.runtime;
		final Operator operator = binary.getOperator();
		final Evaluator left = toEvaluator((CompiledExpression) binary.getChild(0).accept(visitor, context), runtime);
		final Evaluator right = toEvaluator((CompiledExpression) binary.getChild(1).accept(visitor, context), runtime);
		FunctionMetadata metadata = operator.getMetadata();
		// Every operator reaching here must supply metadata, the arithmetic ones included, or
		// compilation stops.
		if (null == metadata)
			throw new UnsupportedOperationException("Ops used by fast evaluator should provide metadata.");
		switch (operator) {
			case PLUS:
				return new ExprNodes.AddNode(left, right);
			case MINUS:
				return new ExprNodes.SubNode(left, right);
			case DIV:
				return new ExprNodes.DivNode(left, right);
			case MUL:
				return new ExprNodes.MulNode(left, right);
			case POW:
				// A numeric-literal exponent is evaluated once at compile time so "(x+1)^2"
				// becomes value*value with the base evaluated once per call; other exponents keep
				// PowNode.
				if (NodeType.NUMBER == binary.getChild(1).getNodeType()) {
					Evaluator optNode = compilePower(left, right.evaluate());
					if (optNode != null) {
						return optNode;
					}
				}
				return new ExprNodes.PowNode(left, right);
			default:
				// The argument types from metadata tell the runtime what to convert each double
				// result into before applying the operator.
				final Class leftType = metadata.getArgumentType(0);
				final Class rightType = metadata.getArgumentType(1);
				// The result is not an Evaluator, so wherever a number is needed toEvaluator wraps
				// it in an ObjectToDoubleNode.
				return new CompiledExpression() {

					public Object eval(Object[] values) {
						Object leftValue = runtime.convert(Double.valueOf(left.evaluate()), leftType);
						Object rightValue = runtime.convert(Double.valueOf(right.evaluate()), rightType);
						return operator.apply(leftValue, rightValue);
					}
				};
		}
	}

	/**
	 * Returns null for any exponent that is not an integer from -4 to 4, letting the caller use
	 * Math.pow; repeated multiplication can round differently from Math.pow in the last bits.
	 */
	private static Evaluator compileVariablePower(VariableContext context, final int index, final double exponent) {
		// Rejects fractional exponents, and NaN too because NaN never equals anything.
		if (exponent != Math.floor(exponent)) {
			return null;
		}
		final double[] values = context.values;
		// Casting a huge exponent such as 1e10 to int saturates to Integer.MAX_VALUE, which hits
		// no case and yields null.
		switch ((int) (Math.floor(exponent))) {
			case -4:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double v = values[index];
						return 1.0 / (v * v * v * v);
					}
				};
			case -3:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double v = values[index];
						return 1.0 / (v * v * v);
					}
				};
			case -2:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double v = values[index];
						return 1.0 / (v * v);
					}
				};
			case -1:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						return 1.0 / values[index];
					}
				};
			case 0:
				// Any base to the power 0 is 1.0, matching Math.pow even for a zero or NaN base.
				return new ExprNodes.ConstantNode(1.0);
			case 1:
				return new ExprNodes.ArrayElementNode(values, index);
			case 2:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double v = values[index];
						return v * v;
					}
				};
			case 3:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double v = values[index];
						return v * v * v;
					}
				};
			case 4:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double v = values[index];
						return v * v * v * v;
					}
				};
		}
		return null;
	}

	/**
	 * Same table as compileVariablePower but over any evaluator; the base is evaluated once and
	 * the value reused, so "(f)^-2" computes 1/(value*value) with a single evaluation of f.
	 */
	private static Evaluator compilePower(final Evaluator base, final double exponent) {
		if (exponent != Math.floor(exponent)) {
			return null;
		}
		switch ((int) (Math.floor(exponent))) {
			case -4:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = base.evaluate();
						return 1.0 / (value * value * value * value);
					}
				};
			case -3:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = base.evaluate();
						return 1.0 / (value * value * value);
					}
				};
			case -2:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = base.evaluate();
						return 1.0 / (value * value);
					}
				};
			case -1:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						return 1.0 / base.evaluate();
					}
				};
			case 0:
				return new ExprNodes.ConstantNode(1.0);
			case 1:
				// No wrapper is needed for an exponent of 1; the base node itself is returned.
				return base;
			case 2:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = base.evaluate();
						return value * value;
					}
				};
			case 3:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = base.evaluate();
						return value * value * value;
					}
				};
			case 4:
				return new ExprNodes.DoubleNode() {
					public double evaluate() {
						double value = base.evaluate();
						return value * value * value * value;
					}
				};
		}
		return null;
	}

	/**
	 * A Blank node compiles to a NullEvaluator.
	 */
	private static CompiledExpression emptyEvaluator() {
		return new ExprNodes.NullEvaluator();
	}

	/**
	 * Gives every child a numeric view: null maps to the shared NaNNode, Evaluators pass through,
	 * and object-producing nodes are wrapped for conversion through the runtime.
	 */
	private static Evaluator toEvaluator(CompiledExpression expr, Runtime runtime) {
		if (expr == null)
			return zeroEvaluator;
		else if (expr instanceof Evaluator)
			return (Evaluator) expr;
		else
			return new ExprNodes.ObjectToDoubleNode(runtime, expr);
	}

	/**
	 * These helpers build the exception and leave throwing it to the caller.
	 */
	private static RuntimeException unknownVariable(String name) {
		return new RuntimeException("Unknown variable " + name);
	}

	private static RuntimeException unknownFunction(String name) {
		return new RuntimeException("Unknown function " + name);
	}

	private static RuntimeException argumentMismatch(String name) {
		return new RuntimeException("Arguments number mismatch for function " + name);
	}

	/**
	 * Immutable per-compile state handed down the whole tree; nested function arguments may
	 * compile with a new context.
	 */
	private static class VariableContext {

		final Runtime runtime;

		/**
		 * Slot i holds the current value of the parameter at index i of names; the nodes share
		 * this array rather than copy it.
		 */
		final double[] values;

		/**
		 * Ordered parameter names; an empty list means every variable resolves through the
		 * runtime.
		 */
		final List names;

		VariableContext(Runtime runtime, double[] values, List names) {
			this.runtime = runtime;
			this.values = values;
			this.names = names;
		}
	}

	/**
	 * Inner rather than static so it can read the strictness flags of the enclosing compiler.
	 */
	private class FastEvalVisitor implements ExpressionVisitor {

		public CompiledExpression visit(FunctionCall node, VariableContext context) {
			String name = node.getName();
			// The check runs before any argument is compiled.
			if (strictFunctions && !context.runtime.hasFunction(name))
				throw unknownFunction(name);
			return compileFunctionCall(this, node, context);
		}

		public CompiledExpression visit(ArgumentListNode node, VariableContext context) {
			// Argument lists are walked by compileFunctionCall itself, so the visitor is never
			// sent to one.
			throw new IllegalStateException("Should never get here");
		}

		public CompiledExpression visit(VariableNode node, VariableContext context) {
			String name = node.getName();
			// A name passes if it is either a parameter or a runtime variable; only then is it
			// compiled.
			if (strictVariables && !context.names.contains(name) && !context.runtime.hasVariable(name))
				throw unknownVariable(name);

			return compileVariable(this, node, context);
		}

		public CompiledExpression visit(ConstantNode node, VariableContext context) {
			return compileConstant(this, node, context);
		}

		public CompiledExpression visit(Negation node, VariableContext context) {
			return compileNegation(this, node, context);
		}

		public CompiledExpression visit(BinaryNode node, VariableContext context) {
			return FastExpressionCompiler.compileBinary(this, node, context);
		}

		/**
		 * Brackets carry no behaviour; the single child is compiled in the same context.
		 */
		public CompiledExpression visit(BracketsNode node, VariableContext context) {
			return (CompiledExpression) node.getChild(0).accept(this, context);
		}

		/**
		 * Groups are transparent in the same way as brackets.
		 */
		public CompiledExpression visit(Group node, VariableContext context) {
			return (CompiledExpression) node.getChild(0).accept(this, context);
		}

		/**
		 * An empty expression compiles to a NullEvaluator rather than null.
		 */
		public CompiledExpression visit(Blank node, VariableContext context) {
			return emptyEvaluator();
		}

		/* raw dispatchers */
		public Object visit(Blank node, Object param) {
			// These untyped entry points from ExpressionVisitor cast the parameter to
			// VariableContext and forward to the typed overload; a parameter of any other type
			// causes a ClassCastException.
			return visit(node, (VariableContext) param);
		}

		public Object visit(Group node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(BinaryNode node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(Negation node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(ConstantNode node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(BracketsNode node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(VariableNode node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(ArgumentListNode node, Object param) {
			return visit(node, (VariableContext) param);
		}

		public Object visit(FunctionCall node, Object param) {
			return visit(node, (VariableContext) param);
		}
	}

}
