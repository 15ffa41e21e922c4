/*
 * Connects a ColorSelectionPanel to a bean property whose type is Color or ColorSource, and
 * declines other types and widgets. On each path the panel first shows the model's current value
 * if it is defined. Each panel action then writes the panel's choice back to the model, and later
 * defined model values are copied into the panel. Last, wrapInvalidable is hooked so the panel's
 * valid flag tracks whether the model value is defined.
 */
package app.binding.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.colorchooser.ColorSelectionPanel;
import rus.sketchpad.helpers.ColorSource;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BindingValues;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class ColorSelectionBinder implements ComponentBinder {
    @Override
    public boolean bind(final BeanModel beanModel, final String property, final Component widget) {
        if (!(widget instanceof ColorSelectionPanel)) {
            return false;
        }
        final ColorSelectionPanel csp = (ColorSelectionPanel)widget;
        final Class propertyClass = beanModel.getPropertyType(property);
        final ValueModel valueModel = beanModel.getValueModel(property);
        // Color is tested first; a type that is neither returns false so another binder may claim
        // the widget.
        if (Color.class.isAssignableFrom(propertyClass)){
            bindColor(csp, valueModel);
        } else if (ColorSource.class.isAssignableFrom(propertyClass)) {
            bindColorSource(csp, valueModel);
        } else { return false; }
        return true;
    }

    // Keeps the panel marked invalid while the model holds no defined value.
    public static void wrapInvalidable(final ColorSelectionPanel csp, final ValueModel valueModel) {
        // The listener rereads the model instead of using its event, so the direct call with null
        // below is enough to set the starting flag.
        final PropertyChangeListener vpcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                csp.setValid(BindingValues.isDefined(valueModel.getValue()));
            }
        };
        valueModel.addValueChangeListener(vpcl);
        vpcl.propertyChange(null);
    }
    
    public static void bindColorSource(final ColorSelectionPanel csp, final ValueModel valueModel) {
        final Object v = valueModel.getValue();
        // The starting value is shown before the panel-to-model listener is added, so binding
        // writes nothing back; a panel bound to an undefined value still stores the user's pick.
        if (BindingValues.isDefined(v)) {
            csp.setColorSource((ColorSource)v);
        } else {
            csp.setValid(false);
        }
        csp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // Stores a clone of the panel's ColorSource, not the panel's own object.
                valueModel.setValue(csp.getColorSource().clone());
            }
        });
        valueModel.addValueChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                final Object v = propertyChangeEvent.getNewValue();
                // An undefined value leaves the panel's current source untouched; only the valid
                // flag changes, through wrapInvalidable.
                if (BindingValues.isDefined(v)) {
                    csp.setColorSource((ColorSource)v);
                }
            }
        });
        wrapInvalidable(csp, valueModel);
    }
    
    public static void bindColor(final ColorSelectionPanel csp, final ValueModel valueModel) {
        final Object v = valueModel.getValue();
        // Unlike the ColorSource path, a null value also counts as missing here: the panel is
        // marked invalid and null is never passed to setColor.
        if (BindingValues.isDefined(v) && v != null) {
            csp.setColor((Color)v);
        } else {
            csp.setValid(false);
        }
        final ActionListener changeColor = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                valueModel.setValue(csp.getColor());
                // This runs after setValue has already notified the wrapInvalidable listener, so
                // the panel ends up valid after a user pick whatever that listener decided.
                csp.setValid(true);
            }
        };
        final PropertyChangeListener colorChanged = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                final Object v = propertyChangeEvent.getNewValue();
                if (BindingValues.isDefined(v)) {
                    csp.setColor((Color)v);
                }
            }
        };
        csp.addActionListener(changeColor);
        valueModel.addValueChangeListener(colorChanged);
        // Registered last and run once right away, so the starting valid flag follows the model's
        // value.
        wrapInvalidable(csp, valueModel);
    }
}
