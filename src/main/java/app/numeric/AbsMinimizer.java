package app.numeric;

import app.derive.FunctionDerivatives;
import expr.ExpressionNode;
import expr.FunctionCall;
import expr.Group;
import java.util.List;
import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.runtime.Runtime;

/**
 * A class for numeric minimizing of an expression inside the absolute value minimization
 * via Gradient Descent Method.
 */
public class AbsMinimizer
{
    private final Group absExpression;
    
    private transient Minimizer minimizer;
    private transient FunctionDerivatives compiler;
    
    /**
     * Constructs new Minimizer.
     *
     * @param expression an absolute value expression that needs to be minimized
     * @param runtime runtime to calculate free variables in
     * @param variables enumeration of variable names in which minimization is performed
     */
    public AbsMinimizer(Group expression, 
            Runtime runtime,
            List variables) {
        this(expression, runtime, variables, new double[variables.size()], 0.0001);
    }
    
    /**
     * Constructs new Minimizer.
     * 
     * @param expression an absolute value expression that needs to be minimized
     * @param runtime runtime to calculate free variables in
     * @param variables enumeration of variable names in which minimization is performed
     * @param approximation initial approximation to minimizer
     * @param precision precision for numeric minimization
     */
    public AbsMinimizer(
            Group expression, 
            Runtime runtime, 
            List variables, 
            double[] approximation, 
            double precision) {
        // The function and partials are filled in just below, once the abs expression has been
        // built.
        this.minimizer = new Minimizer(null, null, approximation, precision);
        this.compiler = new FunctionDerivatives(runtime, variables);
        
        // Only the first child of the given group is wrapped in abs; it is copied, so the caller's
        // expression is left unchanged.
        this.absExpression = new Group(
                new FunctionCall("abs", 
                        (ExpressionNode)expression.getChild(0).copy()), 
                null, null);
        minimizer.function = compiler.compile(absExpression);
        // The gradient is built with the precision as a parameter, so it depends on the precision
        // value.
        minimizer.partials = compiler.gradient(absExpression, precision);
    }
    
    /**
     * Sets precision.
     */
    public void setPrecision(double precision)
    {
        minimizer.setPrecision(precision);
        // The partials are rebuilt because the gradient was built with the old precision.
        minimizer.partials = compiler.gradient(absExpression, precision);
    }
    
    /**
     * Sets minimal step.
     */
    public void setMinimalStep(double minimalStep)
    {
        minimizer.setMinimalStep(minimalStep);
    }
    
    /**
     * Sets approximation.
     * 
     * @param approximation approximation to set
     */
    public void setApproximation(double...approximation)
    {
        minimizer.setApproximation(approximation);
    }
    
    /**
     * Sets bounds within which minimization is performed.
     * 
     * @param bounds bounds to set, amount is equal to amount of variables in which minimization
     * is performed.
     */
    public void setBounds(Range... bounds)
    {
        minimizer.setBounds(bounds);
    }
    
    /**Performs gradient descent minimization.*/
    public void minimize()
    {
        minimizer.minimize();
    }
    
    /**Checks whether minimization has converged to a given precision.*/
    public boolean isConverged()
    {
        return minimizer.isConverged();
    }
    
    /**Returns current approximation to minimizer.*/
    public double[] getApproximation()
    {
        return minimizer.getApproximation();
    }
}
