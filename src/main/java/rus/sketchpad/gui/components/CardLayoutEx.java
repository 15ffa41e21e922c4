/*
 * Lays out cards like CardLayout but measures only the first visible child, so the container's
 * preferred and minimum sizes follow the card now shown.
 */
package rus.sketchpad.gui.components;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * CardLayout that sizes the container by the visible card only, so a small card does not keep the
 * room of the largest one.
 */
public class CardLayoutEx extends CardLayout {

    public CardLayoutEx() {
        super();
    }

    public CardLayoutEx(int hgap, int vgap) {
        super(hgap, vgap);
    }

    private static Component visibleCard(Container parent) {
        for (Component c : parent.getComponents()) {
            if (c.isVisible())
                return c;
        }
        return null;
    }

    /**
     * Adds the insets and twice each gap to the card's size; with no card only these remain, e.g.
     * insets of 2 on each side and hgap 3 give a width of 0+2+2+6 = 10.
     */
    private Dimension size(Container parent, Dimension d) {
        Insets insets = parent.getInsets();
        int w = (null == d ? 0 : d.width) + insets.left + insets.right + getHgap() * 2;
        int h = (null == d ? 0 : d.height) + insets.top + insets.bottom + getVgap() * 2;
        return new Dimension(w, h);
    }

    public Dimension preferredLayoutSize(Container parent) {
        // Holds the tree lock, as AWT layout code does, so the children do not change while they
        // are measured.
        synchronized (parent.getTreeLock()) {
            Component c = visibleCard(parent);
            return size(parent, null == c ? null : c.getPreferredSize());
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Component c = visibleCard(parent);
            return size(parent, null == c ? null : c.getMinimumSize());
        }
    }
}
