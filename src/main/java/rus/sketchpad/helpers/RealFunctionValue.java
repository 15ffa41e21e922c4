package rus.sketchpad.helpers;

/**
 * A function with multiple real arguments,
 * that returns a single real value.
 */
public interface RealFunctionValue {
   /**
    * Parameter count is up to the implementation.
    */
   double eval(double... parameters);
}
