/*
 * Connects a JSpinner's model to the property's value model through BindingHelper.connect. For
 * spinners that also implement Validatable, it keeps their valid flag in line with whether the
 * model value is defined.
 */
package app.binding.widgets;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSpinner;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.Validatable;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BindingHelper;
import rus.sketchpad.helpers.binding.BindingValues;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class SpinnerBinder implements ComponentBinder {
    @Override
    public boolean bind(final BeanModel beanModel, final String property, final Component component) {
        if (!(component instanceof JSpinner)) { return false; }
        final JSpinner spinner = (JSpinner)component;
        final ValueModel valueModel = beanModel.getValueModel(property);
        BindingHelper.connect(valueModel, spinner.getModel());
        final PropertyChangeListener vpcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Plain spinners are not Validatable, so for them this listener does nothing.
                if (spinner instanceof Validatable) {
                    ((Validatable)spinner).setValid(BindingValues.isDefined(valueModel.getValue()));
                }
            }
        };
        valueModel.addValueChangeListener(vpcl);
        // Runs once now to set the starting flag; the listener reads the model itself, so a null
        // event works.
        vpcl.propertyChange(null);
        return true;
    }
}
