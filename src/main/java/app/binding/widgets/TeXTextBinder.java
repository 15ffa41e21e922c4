/*
 * Binds TeX text editors and fields to a property through the inner editor. It uses the editor's
 * richText bean property when the property type is RichText or a subtype, and its text property
 * otherwise. A null property type declines the widget.
 */
package app.binding.widgets;

import java.awt.Component;

import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ValueModel;

import richtext.RichText;
import rus.sketchpad.gui.text.ui.TeXTextEditorEx;
import rus.sketchpad.gui.text.ui.TeXTextFieldEx;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BindingValues;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class TeXTextBinder implements ComponentBinder {
    @Override
    public boolean bind(final BeanModel beanModel, final String property, final Component component) {
        if (component instanceof TeXTextEditorEx) {
            final Class clazz = beanModel.getPropertyType(property);
            if (clazz == null) { return false; }
            final ValueModel valueModel = beanModel.getValueModel(property);
            final TeXTextEditorEx texTextEditorEx = (TeXTextEditorEx)component;
            if (RichText.class.isAssignableFrom(clazz)) {
                // connectAndUpdate first copies the model's value into the inner editor's
                // property, then keeps both in step.
                PropertyConnector.connectAndUpdate(valueModel, texTextEditorEx.getEditor(), "richText");
            } else {
                PropertyConnector.connectAndUpdate(valueModel, texTextEditorEx.getEditor(), "text");
            }
            return true;
        } else {
            if (component instanceof TeXTextFieldEx) {
                final Class clazz = beanModel.getPropertyType(property);
                if (clazz == null) { return false; }
                final ValueModel valueModel = beanModel.getValueModel(property);
                final TeXTextFieldEx texTextFieldEx = (TeXTextFieldEx)component;
                // Unlike the editor branch, a field whose starting value is undefined is disabled
                // and left unconnected, so later model changes do not reach it; the method still
                // returns true.
                if (!BindingValues.isDefined(valueModel.getValue())) {
                    texTextFieldEx.setEnabled(false);
                } else if (RichText.class.isAssignableFrom(clazz)) {
                    PropertyConnector.connectAndUpdate(valueModel, texTextFieldEx.getEditor(), "richText");
                } else {
                    PropertyConnector.connectAndUpdate(valueModel, texTextFieldEx.getEditor(), "text");
                }
                return true;
            }
            // Any other component is declined.
            return false;
        }
    }
}
