/*
 * Binds a font family list and a size combo to the model's "font" property. Both controls start
 * from the current font. A change in either one writes back a new plain font of the chosen family
 * and size.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.DialogPageHelper;

public class StringAttributesViewController extends DialogPageHelper {
    public StringAttributesViewController(final JComponent component) {
        super(component);

        final FontsListBox cmbFontFamily = (FontsListBox) engine.find("$font-family");
        final JComboBox cmbFontSize = (JComboBox) engine.find("$font-size");

        for (int fontSize : FontsUtils.FONT_SIZES) {
            cmbFontSize.addItem(fontSize);
        }

        final ValueModel fontModel = model.getValueModel("font");
        final Font value = (Font) fontModel.getValue();
        cmbFontFamily.setSelectedFont(value);
        // getSize() is boxed to Integer to match the items added above; on a non-editable combo, a
        // size that is not in FONT_SIZES leaves the selection unchanged.
        cmbFontSize.setSelectedItem(value.getSize());

        final ActionListener listener = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                final Font selectedFont = cmbFontFamily.getSelectedFont();
                // The style is forced to PLAIN, so bold or italic is dropped; e.g. family Serif
                // with size 14 stores Serif plain 14.
                fontModel.setValue(selectedFont.deriveFont(Font.PLAIN, (Integer) cmbFontSize.getSelectedItem()));
            }
        };

        cmbFontFamily.addActionListener(listener);
        cmbFontSize.addActionListener(listener);
    }
}
