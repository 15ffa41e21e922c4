/*
 * Template dialog page for labels whose font controls (family list, size combo filled from
 * FontsUtils.FONT_SIZES, bold checkbox) are preset from "style.font". Any change in one of them
 * rebuilds the whole Font and writes it back.
 */
package rus.sketchpad.gui.dialogs.objects;

import com.jgoodies.binding.value.ValueModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import rus.sketchpad.gui.components.FontsListBox;
import rus.sketchpad.gui.components.FontsUtils;

public class LabelTemplateViewController extends BaseTemplateViewController implements ActionListener {

    private final FontsListBox cmbFont;
    private final JComboBox cmbFontSize;
    private final JCheckBox chkFontBold;

    private final ValueModel fontModel;

    public LabelTemplateViewController(final JComponent view) {
        super(view);

        cmbFont = (FontsListBox) engine.find("$style.font");
        cmbFontSize = (JComboBox) engine.find("$style.font-size");
        for (final int fontSize : FontsUtils.FONT_SIZES)
            cmbFontSize.addItem(Integer.valueOf(fontSize));
        chkFontBold = (JCheckBox) engine.find("$style.font-bold");

        fontModel = model.getValueModel("style.font");
        final Font font = (Font) fontModel.getValue();

        // The controls are preset before this controller registers as their listener, so
        // presetting does not write a font back.
        chkFontBold.setSelected(font.isBold());
        cmbFont.setSelectedFamily(font.getName());
        cmbFontSize.setSelectedItem(Integer.valueOf(font.getSize()));

        cmbFont.addActionListener(this);
        cmbFontSize.addActionListener(this);
        chkFontBold.addActionListener(this);
    }

    public void actionPerformed(final ActionEvent e) {
        final String font = cmbFont.getSelectedFamily();
        final int size = ((Number) cmbFontSize.getSelectedItem()).intValue();
        final boolean bold = chkFontBold.isSelected();
        // Bold is kept while italic is never produced; family "Serif", size 12 with bold checked
        // gives new Font("Serif", Font.BOLD, 12).
        fontModel.setValue(new Font(font, bold ? Font.BOLD : Font.PLAIN, size));
    }
}
