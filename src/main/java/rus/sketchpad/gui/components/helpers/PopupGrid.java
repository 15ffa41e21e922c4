/*
 * Lays out popup menu items as a grid. Each visible item that is neither a separator nor a South
 * item gets a cell as large as the largest such item, and cells fill rows of the column count from
 * left to right. A separator closes a part-filled row and spans the full width, and South items
 * are stacked full width below everything else. PopupGrid keeps one layout whose column count can
 * change later, while installGrid gives any popup its own. One pass both measures and places, so
 * the preferred, minimum and actual sizes agree.
 */
package rus.sketchpad.gui.components.helpers;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Popup menu that lays its items out in a grid (e.g. colour swatches). A separator ends the row;
 * items with the client property "constraints" = "South" take a whole row at the bottom.
 */
public class PopupGrid extends JPopupMenu {

    public static final int DEFAULT_COLUMNS = 8;

    /**
     * The layout is kept so that getColumns and setColumns can reach its column count.
     */
    private final GridMenuLayout grid = new GridMenuLayout(DEFAULT_COLUMNS);

    public PopupGrid(String label) {
        super(label);
        setLayout(grid);
    }

    public int getColumns() {
        return grid.columns;
    }

    public void setColumns(int columns) {
        // Clamped to at least 1 so the row-end test in the layout can be reached; revalidate makes
        // the popup measure and place its items again with the new count.
        grid.columns = Math.max(1, columns);
        revalidate();
    }

    /** Lays out the items of any popup menu as a grid of the given number of columns. */
    public static void installGrid(JPopupMenu popup, int columns) {
        popup.setLayout(new GridMenuLayout(Math.max(1, columns)));
    }

    private static boolean isSouth(Component c) {
        // Only the exact string "South" as the client property value counts; any other value, or
        // none, leaves the item in the grid.
        return c instanceof JComponent && "South".equals(((JComponent) c).getClientProperty("constraints"));
    }

    private static class GridMenuLayout implements LayoutManager {

        int columns;

        GridMenuLayout(int columns) {
            this.columns = columns;
        }

        /**
         * Empty because the layout reads the child list and client properties on every pass
         * instead of storing constraints.
         */
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /** Cell size: the largest item that is not a full row. */
        private Dimension cell(Container parent) {
            int w = 0, h = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible() || c instanceof JSeparator || isSouth(c))
                    continue;
                Dimension d = c.getPreferredSize();
                w = Math.max(w, d.width);
                h = Math.max(h, d.height);
            }
            return new Dimension(w, h);
        }

        private Dimension layout(Container parent, boolean apply) {
            Insets in = parent.getInsets();
            Dimension cell = cell(parent);
            // The grid is as wide as all its columns, widened to fit the widest separator or South
            // item: 8 columns of 16-pixel swatches give 128, and a 150-pixel South item makes it
            // 150.
            int gridWidth = cell.width * columns;
            for (Component c : parent.getComponents()) {
                if (c.isVisible() && (c instanceof JSeparator || isSouth(c)))
                    gridWidth = Math.max(gridWidth, c.getPreferredSize().width);
            }
            int y = in.top;
            int col = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible() || isSouth(c))
                    continue;
                if (c instanceof JSeparator) {
                    // A separator first moves down one cell height to end a part-filled row, so it
                    // never overlaps cells.
                    if (col > 0) {
                        y += cell.height;
                        col = 0;
                    }
                    int h = c.getPreferredSize().height;
                    if (apply)
                        c.setBounds(in.left, y, gridWidth, h);
                    y += h;
                    continue;
                }
                if (apply)
                    c.setBounds(in.left + col * cell.width, y, cell.width, cell.height);
                // With 8 columns, 10 swatches fill the first row and then two cells of the second,
                // so the loop ends with col at 2.
                if (++col == columns) {
                    col = 0;
                    y += cell.height;
                }
            }
            // Closes the last part-filled row, so in that example y grows by two cell heights in
            // all.
            if (col > 0)
                y += cell.height;
            // South items go after the grid, whatever their place in the child list.
            for (Component c : parent.getComponents()) {
                if (!c.isVisible() || !isSouth(c))
                    continue;
                int h = c.getPreferredSize().height;
                if (apply)
                    c.setBounds(in.left, y, gridWidth, h);
                y += h;
            }
            return new Dimension(in.left + gridWidth + in.right, y + in.bottom);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return layout(parent, false);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return layout(parent, false);
        }

        public void layoutContainer(Container parent) {
            layout(parent, true);
        }
    }
}
