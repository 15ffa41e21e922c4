/*
 * Turns an expression tree over a list of variable names into callable numeric functions: the
 * function itself, its gradient and its Hessian. For each derivative it copies the expression,
 * wraps it in `__DIFF(expr, var)` calls, lets a RuleSimplifier with differentiation rules rewrite
 * that tree symbolically, and compiles the result. Compilation tries the shared
 * FastExpressionCompiler and, if that throws, falls back to an interpreter over the first two
 * variables. Calls named `__SMOOTH_SIGN` and `__DIRAC_DELTA` in the result are bound to step-like
 * functions whose width is the caller's eps.
 */
package app.derive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.derivative.PairedFunctionDiff;
import expr.FunctionCall;
import expr.Group;
import expr.VariableNode;
import expr.compiled.FastExpressionCompiler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import rus.sketchpad.helpers.expressions.CallableFunction;
import rus.sketchpad.helpers.expressions.EvaluableFunction;
import rus.sketchpad.helpers.expressions.ExpressionNode;
import rus.sketchpad.helpers.expressions.evaluation.MapEvaluator;
import rus.sketchpad.helpers.runtime.BinaryFunction;
import rus.sketchpad.helpers.runtime.LayeredRuntime;
import rus.sketchpad.helpers.runtime.Runtime;
import rus.sketchpad.helpers.runtime.UnaryFunction;

/**
 * Utility to compute the partial derivatives of a target function.
 */
public final class FunctionDerivatives {
    private static final Log log = LogFactory.getLog( FunctionDerivatives.class );

    private final Runtime runtime;
    private final List varNames;

    /**
     * One compiler instance shared by every FunctionDerivatives object.
     */
    private static final FastExpressionCompiler compiler = new FastExpressionCompiler();



    public FunctionDerivatives(Runtime runtime,
                               List varNames)
    {
        this.runtime         = runtime;
        this.varNames        = varNames;
    }




    public EvaluableFunction compile(Group target) {
        // compile, unlike gradient and hessian, insists on exactly two variable names, matching
        // the two-argument fallback evaluator.
        String[] varNamesArr = (String[])varNames.toArray( new String[ varNames.size() ] );

        if ( varNamesArr.length != 2 ) {
            throw new IllegalArgumentException( "Require 2-var function" );
        }

        try {
            // Any Throwable from the compiler or from the cast is logged at info level and
            // answered with the interpreter below.
            return (EvaluableFunction)compiler.compile( target, varNamesArr, runtime );
        } catch (Throwable ex) {
            log.info( ex.getMessage(), ex );
        }

        // The fallback is built without this object's runtime.
        return new TwoVarEvaluator( target, varNamesArr );
    }





    public EvaluableFunction[] gradient(Group target,
                                        double eps  )
    {
        // Default simplification rules plus derivative rules keyed on the `__DIFF` name;
        // PairedFunctionDiff gets the two names that smoothingMap binds to functions.
        RuleSimplifier rs = RuleSimplifier.forDiff( "__DIFF" );

        rs.addRule( new PairedFunctionDiff( "__DIFF", "__SMOOTH_SIGN", "__DIRAC_DELTA" ) );
        return gradientWith( target, rs, smoothingMap( eps ) );
    }




    private EvaluableFunction[] gradientWith(Group target,
                                             RuleSimplifier rs,
                                             Map map )
    {
        // One partial derivative per variable, in the order of varNames.
        EvaluableFunction[] ret = new EvaluableFunction[ varNames.size() ];

        for (int ii = 0; ii< varNames.size(); ii++) {
            // A fresh copy per variable, since simplify rewrites the tree in place and would
            // otherwise feed one derivative into the next.
            expr.ExpressionNode exprCopy = (expr.ExpressionNode)target.getChild( 0 ).copy();

            VariableNode var = new VariableNode( (String)varNames.get( ii ) );
            // The Group parent lets the simplifier replace the `__DIFF` call itself, as
            // RuleSimplifier only ever replaces children of the node it is given.
            Group diff = new Group( new FunctionCall( "__DIFF", exprCopy, var ), null, null );

            rs.simplify( diff );
            ret[ ii ] = compileWith( diff, map );
        }

        return ret;

    }




    /**
     * @return symmetric matrix of second partial derivatives
     */
    public EvaluableFunction[][] hessian(Group target,
                                         double eps)
    {
        RuleSimplifier rs = RuleSimplifier.forDiff( "__DIFF" );

        rs.addRule( new PairedFunctionDiff( "__DIFF", "__SMOOTH_SIGN", "__DIRAC_DELTA" ) );
        return hessianWith( target, rs, smoothingMap(eps) );
    }




    /**
     * @return symmetric matrix of second partial derivatives
     */
    private EvaluableFunction[][] hessianWith(Group target,
                                              RuleSimplifier rs,
                                              Map map )
    {
        EvaluableFunction[][] ret = new EvaluableFunction[ varNames.size() ][ varNames.size() ];


        for (int rr = 0; rr < varNames.size(); rr++) {
            // cc starts at rr, so only the upper triangle is derived: for variables x and y that
            // is three derivations, xx, xy and yy.
            for (int cc = rr; cc < varNames.size(); cc++) {
                // -- derive diffs
                expr.ExpressionNode exprCopy = (expr.ExpressionNode)target.getChild( 0 ).copy();
                VariableNode rvar = new VariableNode( (String)varNames.get( rr ) );
                VariableNode cvar = new VariableNode( (String)varNames.get( cc ) );

                FunctionCall rdiff = new FunctionCall( "__DIFF", exprCopy, rvar );
                // Second partial as a nested call: `__DIFF(__DIFF(f, x), y)` for row x and column
                // y.
                Group rcdiff = new Group( new FunctionCall( "__DIFF", rdiff, cvar ) );


                rs.simplify( rcdiff );

                // -- compile result
                ret[ rr ][ cc ] = compileWith( rcdiff, map );
                // The lower cell gets the same function object, which assumes the mixed partials
                // are equal.
                ret[ cc ][ rr ] = ret[ rr ][ cc ];

            }
        }

        return ret;
    }










    // ----------------- aux code --------------------------

    private static Map smoothingMap(double eps) {
        // Both functions share one eps, which sets the width of the zone around zero.
        CallableFunction signFunction = new SmoothSign( eps );

        CallableFunction diracDelta = new DiracDelta( eps );

        Map customFunctions = new HashMap( 2 );
        customFunctions.put( "__SMOOTH_SIGN", signFunction );
        customFunctions.put( "__DIRAC_DELTA", diracDelta );
        return customFunctions;
    }




    private EvaluableFunction compileWith(Group target,
                                          Map customFunctions)
    {
        String[] varNamesArr = (String[])varNames.toArray( new String[ varNames.size() ] );

        try {
            // LayeredRuntime combines the base runtime with the two smoothing functions for the
            // compiler.
            LayeredRuntime layeredRuntime = new LayeredRuntime( runtime, customFunctions );
            return (EvaluableFunction) compiler.compile( target, varNamesArr, layeredRuntime );
        } catch (Throwable ex) {
            log.info(ex.getMessage(), ex);

            // The interpreter fallback does not see the layered runtime, so the smoothing
            // functions are defined on its evaluator one by one.
            TwoVarEvaluator tv = new TwoVarEvaluator( target, varNamesArr );

            for (Iterator it = customFunctions.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                tv.evaluator.defineFunction( (String)entry.getKey(), (CallableFunction)entry.getValue() );
            }

            return tv;
        }
    }








    // ---------------- helper implementations ---------------------

    /** interpretation backoff */
    private static class TwoVarEvaluator extends BinaryFunction {
        private final ExpressionNode expression;
        private final String[] varNames;

        /**
         * Both variables are set on this one evaluator before each evaluation, so concurrent eval
         * calls on one instance would overwrite each other's values.
         */
        private final MapEvaluator evaluator;




        TwoVarEvaluator(ExpressionNode expression,
                                String[] varNames)
        {
            this.expression = expression;

            evaluator = new MapEvaluator();
            this.varNames = varNames;

            evaluator.loadRuntimeContext();
        }


        public double eval(double x0, double x1) {
            // Only the first two names are used; further names are never set here.
            evaluator.defineVariable( varNames[ 0 ], x0 );
            evaluator.defineVariable( varNames[ 1 ], x1 );

            return evaluator.evaluateToDouble( expression );
        }

    }







    private static final class DiracDelta extends UnaryFunction  {
        private final double eps;

        public DiracDelta(double eps) {
            this.eps = eps;
        }


        public double eval(double arg) {
            // A box of height 1/eps on the open interval (-eps, eps): with eps 0.01, arg 0.005
            // gives 100 and arg 0.01 gives 0.
            if ( eps > Math.abs( arg ) ) {
                return 1 / eps;
            }

            return 0;
        }

    }




    private static final class SmoothSign extends UnaryFunction {

        private final double eps;

        public SmoothSign(double eps) {
            this.eps = eps;
        }


        public double eval(double arg) {
            // Zero strictly inside (-eps, eps), otherwise the sign: with eps 0.1, 0.05 gives 0,
            // 0.1 gives 1 and -0.3 gives -1.
            if ( eps > Math.abs( arg ) ) {
                return 0;
            }

            return arg > 0 ? 1 : -1;
        }

    }

}
