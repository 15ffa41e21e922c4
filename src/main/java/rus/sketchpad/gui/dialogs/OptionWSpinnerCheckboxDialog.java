package rus.sketchpad.gui.dialogs;

import javax.swing.JCheckBox;

import app.UiUtils;

/**
 * The spinner dialog with a check box under the spinner (e.g. "keep this value for the next
 * uses of the tool").
 */
public class OptionWSpinnerCheckboxDialog extends SpinnerDialog {

    public JCheckBox chkOption;

    public OptionWSpinnerCheckboxDialog(String title, String text, int initialValue, int maxValue, int minValue, int step) {
        super(UiUtils.getRootFrame(), "rus/sketchpad/gui/dialogs/OptionWSpinnerCheckboxDialog.xml", title, text, initialValue, maxValue, minValue, step);
    }

    /** The value chosen with OK, or null when the dialog was cancelled or closed. */
    public Integer getValidatedValue() {
        if (!wasOkPressed())
            return null;
        Object value = getReturnValue();
        // A return value that is not a number counts as no value. Fractions are cut off by
        // intValue, e.g. 2.7 gives 2.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : null;
    }

    public boolean isCheckboxSelected() {
        // False when the form has no chkOption component bound.
        return null != chkOption && chkOption.isSelected();
    }
}
