/*
 * Hands the property's value model straight to a DimensionEditor through setModel; any other
 * widget is declined.
 */
package app.binding.widgets;

import java.awt.Component;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.DimensionEditor;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class DimensionEditorBinder implements ComponentBinder {
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        if (widget instanceof DimensionEditor) {
            // The editor gets the whole value model, not a connector, so keeping it in step with
            // the bean is left to the editor.
            final ValueModel vm = bb.getValueModel(prop);
            ((DimensionEditor)widget).setModel(vm);
            return true;
        }
        return false;
    }
}
