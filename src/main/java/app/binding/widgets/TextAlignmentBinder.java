/*
 * Keeps a TextAlignmentSelector's alignment bean property in step with the property's value model;
 * any other widget is declined.
 */
package app.binding.widgets;

import java.awt.Component;

import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.TextAlignmentSelector;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class TextAlignmentBinder implements ComponentBinder {
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        if (widget instanceof TextAlignmentSelector) {
            final ValueModel vm = bb.getValueModel(prop);
            // The selector's alignment is set from the model first, and then the two stay in step
            // in both directions.
            PropertyConnector.connectAndUpdate(vm, widget, "alignment");
            return true;
        }
        return false;
    }
}
