/*
 * Binds boolean bean properties to check boxes, toggle buttons and checkbox-titled panels, and
 * declines any other widget. Check boxes and titled panels follow the same steps. First an
 * optionally inverted value model is bound to the box with JGoodies Bindings. Then a listener
 * shows a special icon whenever the model's value is not defined. Plain toggle buttons get a
 * lighter wiring that reads the value once and writes back on each action.
 */
package app.binding.widgets;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.value.ValueModel;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.CheckboxTitledPanel;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BindingValues;
import rus.sketchpad.helpers.binding.ComponentBinder;
import rus.sketchpad.helpers.binding.ReverseValueModel;

public class CheckBoxBinder implements ComponentBinder
{
    /**
     * Loaded once in the static initializer below, and shown on a check box in place of its normal
     * icon while the bound value is undefined.
     */
    public static final ImageIcon UNDEFINED_VALUE_ICON;
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        // JCheckBox is tested before JToggleButton because it is a subclass of it; in the other
        // order, check boxes would go down the toggle path and never get the undefined-value icon.
        if (widget instanceof JCheckBox) {
            bindCheckbox(bb, prop, (JCheckBox)widget);
            return true;
        }
        if (widget instanceof JToggleButton) {
            final JToggleButton jb = (JToggleButton)widget;
            final ValueModel vm = createValueModel(bb.getValueModel(prop), jb);
            // Boolean.TRUE.equals treats null, FALSE and any value that is not Boolean.TRUE alike,
            // so the button starts unselected for all of them. Only this first read goes from
            // model to button; later model changes are not pushed here.
            jb.setSelected(Boolean.TRUE.equals(vm.getValue()));
            final ValueModel model = vm;
            jb.getModel().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Runs on each action on the button model and writes the current selection
                    // back as a Boolean.
                    model.setValue(jb.isSelected() ? Boolean.TRUE : Boolean.FALSE);
                }
            });
            return true;
        }
        if (widget instanceof CheckboxTitledPanel) {
            bindCheckboxTitledPanel(bb, prop, (CheckboxTitledPanel)widget);
            return true;
        }
        return false;
    }
    
    // A "reverse-value" client property set to "true" binds the component to the inverted value.
    private static ValueModel createValueModel(final ValueModel delegate, final JComponent comp) {
        final Object revValue = comp.getClientProperty("reverse-value");
        if ("true".equals(revValue)) { return new ReverseValueModel(delegate); }
        return delegate;
    }
    
    private static void bindCheckbox(final BeanModel bb, final String prop, final JCheckBox cb) {
        final ValueModel vm = createValueModel(bb.getValueModel(prop), cb);
        Bindings.bind(cb, vm);
        installCheckboxListener(vm, cb);
    }
    
    private static void bindCheckboxTitledPanel(final BeanModel bb, final String prop, final CheckboxTitledPanel ctp) {
        final JCheckBox cb = ctp.getCheckbox();
        // The reverse-value client property is read from the panel itself, not from its inner
        // check box.
        final ValueModel vm = createValueModel(bb.getValueModel(prop), ctp);
        Bindings.bind(cb, vm);
        installCheckboxListener(vm, cb);
    }
    
    private static void installCheckboxListener(final ValueModel vm, final JCheckBox cb) {
        final PropertyChangeListener pcl = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                // The listener ignores its event argument and rereads the model, which is why it
                // can be called directly with null below.
                if (BindingValues.isDefined(vm.getValue())) {
                    cb.setIcon(null);
                } else {
                    cb.setIcon(CheckBoxBinder.UNDEFINED_VALUE_ICON);
                }
            }
        };
        vm.addValueChangeListener(pcl);
        // Changes to the button model also rerun the icon check, so the icon is set again after
        // presses, rollovers or selection changes, not only after value-model events.
        cb.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                pcl.propertyChange(null);
            }
        });
        // Runs once right away so the icon matches the starting value before any event arrives.
        pcl.propertyChange(null);
    }
    
    static {
        UNDEFINED_VALUE_ICON = ResourceHelper.loadIcon("/rus/sketchpad/gui/icons/undefined-value-checkbox.png");
    }
}
