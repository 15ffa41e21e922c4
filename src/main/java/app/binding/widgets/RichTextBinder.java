/*
 * Binds a String property to a RichTextEditor or a RichTextField with the same steps: load the
 * model text, write the text back on every change event, then call flushUndo. Other widgets are
 * declined.
 */
package app.binding.widgets;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.gui.components.editors.richeditor.RichTextEditor;
import rus.sketchpad.gui.components.editors.richeditor.RichTextField;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class RichTextBinder implements ComponentBinder {
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        if (widget instanceof RichTextEditor) {
            final ValueModel vm = bb.getValueModel(prop);
            final RichTextEditor textArea = (RichTextEditor)widget;
            final ValueModel model = vm;
            // The cast needs the value to be a String or null; any other type throws
            // ClassCastException here.
            textArea.setText((String)model.getValue());
            textArea.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    model.setValue(textArea.getText());
                }
            });
            // Called last, after the first text is loaded and the listener is attached.
            textArea.flushUndo();
            return true;
        }
        if (widget instanceof RichTextField) {
            final ValueModel vm = bb.getValueModel(prop);
            final RichTextField textArea = (RichTextField)widget;
            final ValueModel model = vm;
            // Same steps as the editor branch; only the widget type differs.
            textArea.setText((String)model.getValue());
            textArea.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    model.setValue(textArea.getText());
                }
            });
            textArea.flushUndo();
            return true;
        }
        return false;
    }
}
