/*
 * Binds enumeration-typed properties to combo boxes or lists and supports both EnumType subclasses
 * and Java enums. Both branches build a JGoodies list-backed model from the enum's constants, with
 * the property's value model as the selection. Combo boxes also get an EnumCellRenderer. The
 * binder returns false for a null property type, a type that is neither kind, a Java enum whose
 * constants cannot be found, or any other widget.
 */
package app.binding.widgets;

import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;
import rus.sketchpad.helpers.binding.EnumCellRenderer;

public class EnumBinder implements ComponentBinder
{
    private static final Log log = LogFactory.getLog(EnumBinder.class);
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        final Class clazz = bb.getPropertyType(prop);
        // A null type means the property type is unknown, so the binder declines before
        // Class.isAssignableFrom could throw on null.
        if (clazz == null) { return false; }
        if (EnumType.class.isAssignableFrom(clazz)) {
            final ValueModel vm = bb.getValueModel(prop);
            if (widget instanceof JComboBox) {
                final JComboBox cb = (JComboBox)widget;
                // EnumType.getEnumList supplies the items, and the adapter replaces the combo
                // box's model, so the box's previous items are dropped.
                cb.setModel(new ComboBoxAdapter(EnumType.getEnumList(clazz), vm));
                cb.setRenderer(new EnumCellRenderer());
                return true;
            }
            if (widget instanceof JList) {
                final JList list = (JList)widget;
                // SelectionInList keeps the list's selection and the value model in step.
                list.setModel(new SelectionInList(EnumType.getEnumList(clazz), vm));
                return true;
            }
        } else if (Enum.class.isAssignableFrom(clazz)) {
            final ValueModel vm = bb.getValueModel(prop);
            // The constants come from IoUtils, not Class.getEnumConstants. A null result is logged
            // as an error and then falls through to return false.
            final Enum[] ec = IoUtils.getEnumConstantsOf(clazz);
            if (ec == null) {
                log.error("Can't find constant pool for " + clazz + " [" + clazz.getEnclosingClass() + "][" +
                        clazz.getDeclaringClass() + "]");
            } else {
                if (widget instanceof JComboBox) {
                    final JComboBox cb = (JComboBox)widget;
                    cb.setModel(new ComboBoxAdapter(ec, vm));
                    cb.setRenderer(new EnumCellRenderer());
                    return true;
                }
                if (widget instanceof JList) {
                    final JList list = (JList)widget;
                    list.setModel(new SelectionInList(ec, vm));
                    return true;
                }
            }
        }
        return false;
    }
}
