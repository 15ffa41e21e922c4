/*
 * Binds text components to a property, trying JFormattedTextField first, then JTextField, then
 * JTextArea. Formatted fields are connected through their value property and may get a number
 * formatter. Plain fields and areas use a JGoodies TextComponentConnector that is filled from the
 * model once.
 */
package app.binding.widgets;

import java.awt.Component;

import javax.swing.JFormattedTextField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;

import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.DoubleField;
import rus.sketchpad.gui.components.IntegerField;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;
import rus.sketchpad.helpers.binding.Formatters;
import com.jgoodies.binding.adapter.TextComponentConnector;

public class TextFieldBinder implements ComponentBinder {
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        // JFormattedTextField extends JTextField, so this test must come first, or formatted
        // fields would be bound as plain text.
        if (widget instanceof JFormattedTextField) {
            final JFormattedTextField textField = (JFormattedTextField)widget;
            final Class<?> clazz = bb.getPropertyType(prop);
            // IntegerField and DoubleField keep their own formatters. For other fields only
            // primitive types match: an int property gets INTEGER_FORMATTER, while a boxed Integer
            // or a String property leaves the factory unchanged.
            if (!(textField instanceof IntegerField) && !(textField instanceof DoubleField)) {
                if (Integer.TYPE.equals(clazz)) {
                    textField.setFormatterFactory(new DefaultFormatterFactory(Formatters.INTEGER_FORMATTER));
                } else if (Double.TYPE.equals(clazz)) {
                    textField.setFormatterFactory(new DefaultFormatterFactory(Formatters.DOUBLE_FORMATTER));
                }
            }
            PropertyConnector.connectAndUpdate(bb.getValueModel(prop), textField, "value");
            return true;
        }
        if (widget instanceof JTextField) {
            final JTextField tf = (JTextField)widget;
            bind(tf, bb.getValueModel(prop));
            return true;
        }
        if (widget instanceof JTextArea) {
            final JTextArea textArea = (JTextArea)widget;
            bind(textArea, bb.getValueModel(prop));
            return true;
        }
        return false;
    }
    
    private static void bind(final JTextField tf, final ValueModel vm) {
        final TextComponentConnector tcb = new TextComponentConnector(vm, tf);
        // Copies the model value into the text once, at bind time.
        tcb.updateTextComponent();
    }
    
    private static void bind(final JTextArea tf, final ValueModel vm) {
        final TextComponentConnector tcb = new TextComponentConnector(vm, tf);
        // Same one-time copy as the JTextField overload.
        tcb.updateTextComponent();
    }
}
