package rus.sketchpad.gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * JSpinner backed by a SpinnerNumberModel of integers; the getters cast the model and its values,
 * so replacing the model breaks them.
 */
public class IntegerSpinner extends JSpinner {

    public IntegerSpinner() {
        // The default range is 0 to Integer.MAX_VALUE, step 1, starting at 0.
        this(0, 0, Integer.MAX_VALUE, 1);
    }

    public IntegerSpinner(int value, int min, int max, int step) {
        // The int arguments make the model hold Integer values and bounds. A value outside
        // min..max makes SpinnerNumberModel throw IllegalArgumentException.
        super(new SpinnerNumberModel(value, min, max, step));
        ((NumberEditor) getEditor()).getFormat().setGroupingUsed(false);
    }

    private SpinnerNumberModel numberModel() {
        return (SpinnerNumberModel) getModel();
    }

    public int getStepSize() {
        return numberModel().getStepSize().intValue();
    }

    public void setStepSize(int step) {
        numberModel().setStepSize(Integer.valueOf(step));
    }

    public void setMaximum(int max) {
        numberModel().setMaximum(Integer.valueOf(max));
    }

    public void setMinimum(int min) {
        numberModel().setMinimum(Integer.valueOf(min));
    }

    public int getMinimum() {
        return ((Number) numberModel().getMinimum()).intValue();
    }

    public int getMaximum() {
        return ((Number) numberModel().getMaximum()).intValue();
    }

    /**
     * Numbers of other kinds (e.g. a Double from a bound model) are narrowed to Integer, so the
     * model keeps comparing values of one class.
     */
    public void setValue(Object value) {
        if (value instanceof Number && !(value instanceof Integer)) {
            // intValue truncates toward zero: 2.9 becomes 2, and -2.9 becomes -2.
            value = Integer.valueOf(((Number) value).intValue());
        }
        super.setValue(value);
    }

    public int value() {
        return ((Number) getValue()).intValue();
    }
}
