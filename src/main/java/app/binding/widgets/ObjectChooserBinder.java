/*
 * Connects an ObjectChooserField to a property that holds a canvas object. The chooser shows the
 * model's starting value if it is defined, and each change in the chooser writes its selection
 * back.
 */
package app.binding.widgets;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BindingValues;
import rus.sketchpad.helpers.binding.ComponentBinder;
import rus.sketchpad.model.ICanvasObject;

public class ObjectChooserBinder implements ComponentBinder {
    @Override
    public boolean bind(final BeanModel beanModel, final String property, final Component component) {
        if (!(component instanceof ObjectChooserField)) { return false; }
        final ValueModel valueModel = beanModel.getValueModel(property);
        final ObjectChooserField objectChooser = (ObjectChooserField)component;
        final Object v = valueModel.getValue();
        // An undefined starting value leaves the chooser's current selection as it is; later model
        // changes are not pushed into the chooser.
        if (BindingValues.isDefined(v)) {
            objectChooser.setSelectedObject((ICanvasObject)v);
        }
        objectChooser.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent changeEvent) {
                // Writes the chooser's current selection on every change event.
                valueModel.setValue(objectChooser.getSelectedObject());
            }
        });
        return true;
    }
}
