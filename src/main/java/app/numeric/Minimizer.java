package app.numeric;

import rus.sketchpad.helpers.Range;
import rus.sketchpad.helpers.expressions.EvaluableFunction;

/**
 * A class for minimizing certain function f(x,y) of two variables numerically.
 * Due to specific of implementation it is not intended
 * to have more than two arguments in a function to minimize.
 * Thus, such a minimizer object acts as if it was for functions of two variables see
 * {@link app.derive.FunctionDerivatives}.
 * <p>Minimization method used is the gradient descent method.</p>
 */
public class Minimizer
{
    transient EvaluableFunction function;    //function to minimize
    transient EvaluableFunction[] partials;  //partial derivatives of function to minimize
    //(according to variables in which it is minimized)

    private transient double[] approximation; //current approximation to minimizer (or initial approximation)
    private transient Range[] bounds;         //region within which minimization is sought (if required)
    private transient double precision;   //how accurate must be the evaluation to achieve convergence
    private transient double minimalStep; //minimal step to be taken during iteration

    /**
     * Constructs new minimizer.
     *
     * @param function function to minimize
     * @param partials partial derivatives of function to be minimized (according to variables in which
     *                 it is minimized)
     */
    public Minimizer(
            EvaluableFunction function,
            EvaluableFunction[] partials) {
        // The start point is the origin, one zero per partial derivative, and the default
        // precision is 0.0001.
        this(function, partials, new double[partials.length], 0.0001);
    }

    /**
     * Constructs new minimizer.
     *
     * @param function function to minimize
     * @param partials partial derivatives of function to be minimized (according to variables in which
     *                 it is minimized)
     * @param approximation an initial approximation to minimizer
     * @param precision precision to be used for minimization
     */
    public Minimizer(
            EvaluableFunction function,
            EvaluableFunction[] partials,
            double[] approximation,
            double precision) {
        this.function = function;
        this.partials = partials;
        this.approximation = approximation;
        this.precision = precision;
        this.minimalStep = 1.e-10;
        // Bounds start unlimited in every coordinate, so the bounds check in minimize never stops
        // an unbounded run.
        this.bounds = new Range[approximation.length];
        for (int i = 0; i < bounds.length; i++)
            bounds[i] = new Range(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * Sets new value for precision.
     */
    public void setPrecision(double precision) {
        this.precision = precision;
    }

    /**
     * Sets new value for minimal step.
     */
    public void setMinimalStep(double minimalStep) {
        this.minimalStep = minimalStep;
    }

    /**
     * Sets a new approximation.
     */
    public void setApproximation(double... approximation) {
        // Only the length is checked; the given array is kept, so later steps write into the
        // caller's array.
        if (approximation.length != this.approximation.length)
            throw new IllegalArgumentException(
                    "Wrong number of variables given in the initial approximation!");
        this.approximation = approximation;
    }

    /**
     * Sets a new bounding box and clamps the current approximation into it.
     */
    public void setBounds(Range... bounds) {
        if (bounds.length != this.bounds.length)
            throw new IllegalArgumentException(
                    "Wrong number of dimensions given in the bounding box specification!");
        // The array is kept as given, and clamping writes into the current approximation, which
        // may be the caller's array.
        this.bounds = bounds;
        for (int i = 0; i < bounds.length; i++) {
            if (approximation[i] < bounds[i].getLower()) {
                approximation[i] = bounds[i].getLower();
            }
            if (approximation[i] > bounds[i].getUpper()) {
                approximation[i] = bounds[i].getUpper();
            }
        }
    }

    /**Performs gradient descent until convergence or until no further progress can be made.*/
    public void minimize() {
        final double FACTOR = 2.0;
        
        // Only the first two coordinates are ever passed to the function, so exactly two variables
        // are used.
        double 
            eval = function.eval(approximation[0], approximation[1]),
            evalNext;  //value of the function at the trial point
        boolean derivativesAreNormal;
        
        double[] nGrad = new double[approximation.length],  //gradient at current approximation (normalized before stepping)
            nextApproximation = new double[approximation.length];    //trial point on current step
        // Starting at 0.0001 with the default minimal step of 1e-10, the first trial step has
        // length 0.0001.
        double currentStep = Math.max(precision, minimalStep); //current step, initially the larger of precision and minimal step
        
        // Written as a negation so that a NaN value keeps the loop running instead of counting as
        // converged; the loop stops on convergence, NaN or infinite derivatives, a flat gradient,
        // step underflow, or leaving the bounds.
        while (!(eval <= precision)) //until the function value is within precision
        {
            derivativesAreNormal = false;
            for (int i = 0; i < approximation.length; i++) {
                nGrad[i] = partials[i].eval(approximation[0], approximation[1]);
                //stop if some of the derivatives are undefined
                if (Double.isNaN(nGrad[i]) || Double.isInfinite(nGrad[i])) return;
                //at least one derivative exceeds precision
                if (precision < Math.abs(nGrad[i])) derivativesAreNormal = true;
            }

            //all derivatives are within precision: no direction to descend
            if (!derivativesAreNormal) break;
            
            // After normalizing, currentStep is the actual distance moved on each trial.
            MathUtils.normalize(nGrad);
            do
            {
                //take a step against the gradient, halving the step until the function decreases
                nextApproximation[0] = approximation[0]-currentStep*nGrad[0];
                nextApproximation[1] = approximation[1]-currentStep*nGrad[1];
                evalNext = function.eval(nextApproximation[0], nextApproximation[1]);
                // The step is halved after each trial, so repeated failures shrink it until it
                // reaches zero and the search gives up.
                if (0 == (currentStep /= FACTOR)) return;
            }
            while (evalNext >= eval);
            
            approximation[0] = nextApproximation[0];
            approximation[1] = nextApproximation[1];
            eval = evalNext;
            
            //stop once the approximation leaves the bounding box
            if (!MathUtils.isWithinBounds(approximation, bounds)) return;
            
            // The step was halved once after the accepted trial, so multiplying by four doubles
            // it: a 0.001 step that succeeds at once is tried as 0.002 next time.
            currentStep *= FACTOR*FACTOR; //try to make faster steps on next iteration
        }
    }
    
    /** Checks current approximation for convergence.*/
    public boolean isConverged() {
        // The absolute value is compared, unlike the loop condition in minimize, which compares
        // the raw value.
        return precision >= Math.abs(function.eval(approximation[0], approximation[1]));
    }
    
    /**Returns current value of approximation.*/
    public double[] getApproximation() {
        return approximation;
    }
}
