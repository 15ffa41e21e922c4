package rus.sketchpad.model;

/**
 * A function object that may hold a single double value; check hasValue before value.
 */
public interface IValueObject extends IFunction1DObject, ICanvasObject {
    public boolean hasValue();

    /**
     * returns double value of the expression
     */
    public double value();
}
