package rus.sketchpad.gui.components;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Combo box of the font families of the system; each entry is drawn in its own face. Items are
 * plain 12pt fonts (callers may insert other items, e.g. a blank one for "mixed").
 */
public class FontsListBox extends JComboBox {

    public FontsListBox() {
        super();
        // Items come from the shared FontsUtils.fonts() list as plain 12pt fonts.
        for (Object f : FontsUtils.fonts()) {
            addItem(f);
        }
        setMaximumRowCount(16);
        setRenderer(new FontCellRenderer());
    }

    /** The selected family as a plain 12pt font, or null when the selection is not a font. */
    public Font getSelectedFont() {
        // Non-font items, such as a blank "mixed" entry, read as null.
        Object item = getSelectedItem();
        return item instanceof Font ? (Font) item : null;
    }

    /** Selects the family of the font; a family that is not listed is added. */
    public void setSelectedFont(Font font) {
        if (null == font) {
            setSelectedItem(null);
            return;
        }
        setSelectedFamily(font.getFamily());
    }

    public String getSelectedFamily() {
        Object item = getSelectedItem();
        if (item instanceof Font)
            return ((Font) item).getFamily();
        return null == item ? null : item.toString();
    }

    public void setSelectedFamily(String family) {
        if (null == family) {
            setSelectedItem(null);
            return;
        }
        for (int i = 0; i < getItemCount(); ++i) {
            Object item = getItemAt(i);
            if (item instanceof Font) {
                Font f = (Font) item;
                // Fonts match by family or by font name, ignoring case. Other items must equal the
                // family exactly.
                if (family.equalsIgnoreCase(f.getFamily()) || family.equalsIgnoreCase(f.getName())) {
                    setSelectedIndex(i);
                    return;
                }
            } else if (family.equals(item)) {
                setSelectedIndex(i);
                return;
            }
        }
        // An unlisted family is appended as a plain 12pt font and selected, so the list grows by
        // one for each new family.
        Font f = new Font(family, Font.PLAIN, 12);
        addItem(f);
        setSelectedItem(f);
    }

    private static class FontCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Fonts are labelled with their remapped names, e.g. "Serif" shows as "Serif (Times)".
            Object shown = value instanceof Font ? FontsUtils._remap((Font) value) : value;
            super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            // Index -1 is the closed combo's own display, which keeps the list font. Only rows of
            // the open list are drawn in their own face.
            if (value instanceof Font && index >= 0) {
                Font f = (Font) value;
                String text = getText();
                // A face that cannot show its whole name keeps the list font, so no boxes are
                // drawn.
                if (null != text && f.canDisplayUpTo(text) == -1)
                    setFont(f.deriveFont(list.getFont().getSize2D()));
            }
            return this;
        }
    }
}
