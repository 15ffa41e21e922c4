/*
 * Binds any JComboBox by building a JGoodies ComboBoxAdapter over the box's existing model, with
 * the property's value model as the selection holder.
 */
package app.binding.widgets;

import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class ComboBoxBinder implements ComponentBinder {
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        if (widget instanceof JComboBox) {
            final ValueModel vm = bb.getValueModel(prop);
            final ComboBoxModel cbm = ((JComboBox)widget).getModel();
            // The adapter is built around the combo box's current model, so the items come from
            // whatever that model already holds.
            new ComboBoxAdapter(cbm, vm);
            return true;
        }
        return false;
    }
}
