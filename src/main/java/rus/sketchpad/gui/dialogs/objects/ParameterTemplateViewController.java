/*
 * Adds to the component template page a precision spinner tied to fractionDigits and the
 * measure-unit setup shared with ParameterViewController.
 */
package rus.sketchpad.gui.dialogs.objects;

import javax.swing.JComponent;

import rus.sketchpad.gui.components.IntegerSpinner;
import rus.sketchpad.helpers.binding.BindingHelper;

public class ParameterTemplateViewController extends ComponentTemplateViewController {
    public ParameterTemplateViewController(JComponent dialog) {
        super(dialog);

        // The spinner is connected to fractionDigits through ParameterViewController's
        // InverseValueModel wrapper, not to the raw value model, so its number is that wrapper's
        // value.
        final ParameterViewController.InverseValueModel showPrecision =
                new ParameterViewController.InverseValueModel(model.getValueModel("fractionDigits"));
        final IntegerSpinner precisionSpinner = (IntegerSpinner) engine.find("$precision");
        BindingHelper.connect(showPrecision, precisionSpinner.getModel());

        ParameterViewController.setupMeasureUnits(engine, model);
    }
}
