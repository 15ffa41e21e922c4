/*
 * Keeps a JSEditorPanel's scriptSource bean property in step with the property's value model;
 * other widgets are declined.
 */
package app.binding.widgets;

import java.awt.Component;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.expression.JSEditorPanel;
import com.jgoodies.binding.beans.PropertyConnector;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class JSEditorPanelBinder implements ComponentBinder {
  
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        if (widget instanceof JSEditorPanel) {
            final ValueModel vm = bb.getValueModel(prop);
            // connectAndUpdate first copies the model value into scriptSource, then keeps the two
            // in step in both directions.
            PropertyConnector.connectAndUpdate(vm, widget, "scriptSource");
            return true;
        }
        return false;
    }
}
