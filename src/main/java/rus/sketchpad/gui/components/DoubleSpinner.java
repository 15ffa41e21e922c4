/*
 * Wraps a Swing spinner around a SpinnerNumberModel for decimal values. It exposes the model's
 * bounds and step as doubles, and controls how many fraction digits the editor's DecimalFormat
 * shows. Every accessor casts to the model and editor types the constructor installs.
 */
package rus.sketchpad.gui.components;

import java.text.DecimalFormat;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.binding.Formatters;

public class DoubleSpinner extends JSpinner {

    private static final Log log = LogFactory.getLog(DoubleSpinner.class);

    public DoubleSpinner() {
        // Starts at 0.01 with minimum 0, maximum 0.01 and step 0.01, so the value cannot rise
        // above 0.01 until setMaximum widens the range.
        super(new SpinnerNumberModel(0.01, 0, 0.01, 0.01));

        DecimalFormat format = ((NumberEditor) this.getEditor()).getFormat();
        // Takes the separator symbols of the shared Formatters.DECIMAL_FORMAT, so the editor shows
        // and parses separators in the same way as that format.
        format.setDecimalFormatSymbols(Formatters.DECIMAL_FORMAT.getDecimalFormatSymbols());
        // At least three decimals are shown, so 0.01 displays as 0.010.
        format.setMinimumFractionDigits(3);
    }

    public double getStepSize() {
        return ((SpinnerNumberModel) getModel()).getStepSize().doubleValue();
    }

    public void setStepSize(double step) {
        ((SpinnerNumberModel) getModel()).setStepSize(step);
    }

    public void setMaximum(double max) {
        ((SpinnerNumberModel) getModel()).setMaximum(max);
    }

    public void setMinimum(double min) {
        ((SpinnerNumberModel) getModel()).setMinimum(min);
    }

    public double getMinimum() {
        return (Double) ((SpinnerNumberModel) getModel()).getMinimum();
    }

    public double getMaximum() {
        return (Double) ((SpinnerNumberModel) getModel()).getMaximum();
    }

    public void setFractionDigits(int digits) {
        DecimalFormat format = ((NumberEditor) this.getEditor()).getFormat();
        // Setting the minimum and the maximum to the same number fixes the count, so with 2 digits
        // the value 1.5 shows as 1.50.
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }

    public static void setFractionDigits(JSpinner target, int min, int max) {
        DecimalFormat format = ((NumberEditor) target.getEditor()).getFormat();
        format.setMinimumFractionDigits(min);
        format.setMaximumFractionDigits(max);
    }

    /**
     * Uses min as the maximum too, so any number spinner shows exactly min decimals.
     */
    public static void setFractionDigits(JSpinner target, int min) {
        DecimalFormat format = ((NumberEditor) target.getEditor()).getFormat();
        format.setMinimumFractionDigits(min);
        format.setMaximumFractionDigits(min);
    }

    public double value() {
        return (Double) this.getValue();
    }
}
