/*
 * Shows a font held by a FontSelectionAdapter in a family box, an editable size box and bold and
 * italic boxes, and writes user edits back to it. setModel attaches modelListener, so each model
 * change reaches showFont, which copies the model's font into the controls. Any action on a
 * control reaches commit, which builds a font from the controls through getSelectedFont and hands
 * it to the model. The updating flag, shared by showFont and commit, keeps the events that
 * showFont's own setters raise from being written back.
 */
package rus.sketchpad.gui.components;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chooses a font by family, size, bold and italic; bound to a value through a
 * FontSelectionAdapter (setModel), which it shows and updates.
 */
public class FontSelectionPanel extends JPanel {

    private final FontsListBox cmbFamily = new FontsListBox();
    private final JComboBox cmbSize = new JComboBox();
    private final JCheckBox chkBold = new JCheckBox("B");
    private final JCheckBox chkItalic = new JCheckBox("I");

    private FontSelectionAdapter model;
    /**
     * True only while showFont fills the controls; JComboBox.setSelectedItem fires action events,
     * and without this guard each model change would be sent straight back to the model.
     */
    private boolean updating = false;

    private final ChangeListener modelListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            showFont();
        }
    };

    public FontSelectionPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 3, 0));
        for (int size : FontsUtils.FONT_SIZES) {
            cmbSize.addItem(Integer.valueOf(size));
        }
        // Editable, so any size can be typed; the selected item may then be a String, which
        // getSelectedFont parses.
        cmbSize.setEditable(true);
        chkBold.setFont(chkBold.getFont().deriveFont(Font.BOLD));
        chkItalic.setFont(chkItalic.getFont().deriveFont(Font.ITALIC));
        add(cmbFamily);
        add(cmbSize);
        add(chkBold);
        add(chkItalic);

        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                commit();
            }
        };
        cmbFamily.addActionListener(l);
        cmbSize.addActionListener(l);
        chkBold.addActionListener(l);
        chkItalic.addActionListener(l);
    }

    public FontSelectionAdapter getModel() {
        return model;
    }

    public void setModel(FontSelectionAdapter newModel) {
        // The old model is detached first, so the panel follows only one model at a time.
        if (null != model)
            model.removeChangeListener(modelListener);
        model = newModel;
        if (null != model)
            model.addChangeListener(modelListener);
        showFont();
    }

    public Font getSelectedFont() {
        Font family = cmbFamily.getSelectedFont();
        if (null == family)
            return null;
        // Example: bold and italic both checked give Font.BOLD | Font.ITALIC; neither checked
        // gives 0, a plain font.
        int style = (chkBold.isSelected() ? Font.BOLD : 0) | (chkItalic.isSelected() ? Font.ITALIC : 0);
        Object size = cmbSize.getSelectedItem();
        // Default for an empty or unreadable size: a typed "10.5" gives 10.5f, while "abc" leaves
        // 12.
        float points = 12f;
        if (size instanceof Number) {
            points = ((Number) size).floatValue();
        } else if (null != size) {
            try {
                points = Float.parseFloat(size.toString().trim());
            } catch (NumberFormatException e) {
                // keeps the default size
            }
        }
        return family.deriveFont(style, points);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cmbFamily.setEnabled(enabled);
        cmbSize.setEnabled(enabled);
        chkBold.setEnabled(enabled);
        chkItalic.setEnabled(enabled);
    }

    private void showFont() {
        Font font = null == model ? null : model.getSelectedFont();
        // A missing model or a null font leaves the controls as they are.
        if (null == font)
            return;
        updating = true;
        try {
            cmbFamily.setSelectedFont(font);
            // getSize is the integer size, so a 10.5pt font shows as 10; an editable combo box
            // also selects a size that is not in the list.
            cmbSize.setSelectedItem(Integer.valueOf(font.getSize()));
            chkBold.setSelected(font.isBold());
            chkItalic.setSelected(font.isItalic());
        } finally {
            updating = false;
        }
    }

    private void commit() {
        if (updating || null == model)
            return;
        Font font = getSelectedFont();
        if (null != font)
            model.setSelectedFont(font);
    }
}
