package rus.sketchpad.gui;

import static org.junit.Assert.*;

import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.junit.Test;

/** Job: a menu item tells whether it belongs to the menu bar (the pinning hint of the tools chosen from a menu). */
public class GuiUtilsTest {
    @Test
    public void anItemOfAMenuShownInALayeredPaneFindsTheMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu menu = bar.add(new JMenu("Points"));
        JMenuItem item = menu.add(new JMenuItem("Point"));
        JPopupMenu context = new JPopupMenu();
        JMenuItem other = context.add(new JMenuItem("Delete"));
        context.setInvoker(new JPanel());
        // a lightweight popup is shown in a panel of the window's layered pane
        JLayeredPane layers = new JLayeredPane();
        for (JPopupMenu popup : new JPopupMenu[] {menu.getPopupMenu(), context}) {
            JPanel shown = new JPanel();
            shown.add(popup);
            layers.add(shown);
        }
        assertSame(bar, GuiUtils.findMenuBar(item));
        assertNull("an item of a context menu", GuiUtils.findMenuBar(other));
    }
}
