/*
 * Renders list and combo-box entries that are EnumType values as their toString text, adding the
 * icon when the value is an IconizedEnumType.
 */
package rus.sketchpad.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.IconizedEnumType;

class EnumCellRenderer extends DefaultListCellRenderer
{

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The default renderer sets the selection colours, font and border first; the icon and
        // text set below then replace the ones it derived from the value.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        EnumType enumType = (EnumType) value;
        if (enumType instanceof IconizedEnumType)
        {
            IconizedEnumType ie = (IconizedEnumType) enumType;
            setIcon(ie.getIcon());
        } else {
          // The same renderer component paints every cell, so the icon is cleared here or an
          // earlier iconized entry's icon would stay on this one.
          setIcon(null);
        }
        // A null value, such as an empty combo-box selection, shows as an empty string.
        setText(enumType == null ? "" : enumType.toString());
        return this;
    }


}
