/*
 * Draws list items as TeX-rendered labels. Each value's string is escaped and wrapped in a TeX
 * document unless it already has one. One label per resulting text is built, set up for name
 * resolution and TeX rendering, then cached and reused. Because cached labels are shared between
 * rows, selection colours and the list font are reapplied on every call.
 */
package rus.sketchpad.gui.dialogs;

import richtext.NamesResolver;

import gnu.trove.THashMap;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import rus.sketchpad.gui.text.TexRendering;
import rus.sketchpad.view.ObjectFormatters;
import app.colors.TexText;

public class NameCellRenderer implements ListCellRenderer {

    /**
     * Keyed by the final TeX text, so two values with the same string share one label.
     */
    private final Map labelCache = new THashMap();
    private final NamesResolver namesResolver;

    public NameCellRenderer(NamesResolver namesResolver) {
        this.namesResolver = namesResolver;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String exp = value.toString();
        // Escaping first makes TeX special characters in plain names show literally; text already
        // in a document envelope is used unchanged.
        if (!TexText.hasDocumentEnvelope(exp)){
            exp = TexText.ensureDocument(TexText.escapeTex(exp));
        }
        JLabel label = (JLabel) labelCache.get(exp);
        if (null == label) {
            label = new Label();
            ObjectFormatters.setNamesResolver(label, namesResolver);
            TexRendering.enable(label);
            label.setText(exp);
            labelCache.put(exp, label);
        }

        if (isSelected) {
            label.setBackground(list.getSelectionBackground());
            label.setForeground(list.getSelectionForeground());
        }
        else {
            label.setBackground(list.getBackground());
            label.setForeground(list.getForeground());
        }

        label.setFont(list.getFont());
        return label;
    }

    /**
     * JLabel is not opaque by default, so this fills the clip area with the background colour
     * before normal painting, which is what makes the selection colours visible.
     */
    private static class Label extends JLabel {

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setBackground(getBackground());
            g2.setColor(getBackground());
            g2.fill(g2.getClipBounds());
            super.paintComponent(g2);
        }
    }
}
