/*
 * Shows command items in a popup list and runs a leading run of them on click. Moving the pointer
 * marks the interval from the first row down to the row under it and updates the count line.
 * Releasing the mouse over a row hides the popup and runs each enabled ActionCommand from the top
 * down to that row. Callers fill the list through getListModel, and each show starts with only the
 * first row marked.
 */
package rus.sketchpad.gui.components.helpers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.valtenix.command.ActionCommand;
import org.valtenix.command.Command;
import org.valtenix.command.Face;

/**
 * Popup with a list of commands (e.g. the undo or redo history). Pointing at an entry marks it and
 * all entries above it; a click runs them from the top down. The info line below the list shows
 * the pattern with {0} = the number of marked entries.
 */
public class PopupList extends JPopupMenu {

    private static final int VISIBLE_ROWS = 10;

    private final CommandListModel listModel = new CommandListModel();
    private final JList list = new JList(listModel);
    private final JLabel info = new JLabel(" ");
    private final String infoPattern;

    public PopupList(String infoPattern) {
        this.infoPattern = infoPattern;
        setLayout(new BorderLayout());
        // Only one contiguous interval can be selected, which matches the from-the-top marking
        // done by markUpTo.
        list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        list.setVisibleRowCount(VISIBLE_ROWS);
        list.setCellRenderer(new CommandRenderer());
        list.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                markUpTo(list.locationToIndex(e.getPoint()));
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    // Hidden before the commands run, so the popup is off screen while they take
                    // effect.
                    setVisible(false);
                    runUpTo(index);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
        info.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        add(info, BorderLayout.SOUTH);
    }

    public CommandListModel getListModel() {
        return listModel;
    }

    public void show(Component invoker, int x, int y) {
        list.clearSelection();
        // An empty list gets -1, which clears the mark and blanks the count line.
        markUpTo(listModel.getSize() > 0 ? 0 : -1);
        super.show(invoker, x, y);
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // The width is at least 150 pixels, so short entries do not make a narrow popup.
        return new Dimension(Math.max(d.width, 150), d.height);
    }

    private void markUpTo(int index) {
        if (index < 0) {
            list.clearSelection();
            info.setText(" ");
            return;
        }
        list.setSelectionInterval(0, index);
        String pattern = null == infoPattern ? "{0}" : infoPattern;
        // The count is the index plus one: with the pattern "Undo {0} actions", pointing at the
        // third row selects rows 0 to 2 and shows "Undo 3 actions".
        info.setText(MessageFormat.format(pattern, Integer.valueOf(index + 1)));
    }

    private void runUpTo(int index) {
        // Copied first, so the loop does not read through a live sublist view if running a command
        // changes the list model; items that are not ActionCommands, and disabled ones, are
        // skipped.
        List commands = new ArrayList(listModel.items.subList(0, index + 1));
        for (Object o : commands) {
            if (o instanceof ActionCommand) {
                ActionCommand cmd = (ActionCommand) o;
                if (cmd.isEnabled())
                    cmd.execute();
            }
        }
    }

    /** Items of the list, in the order the group adds them. */
    public static class CommandListModel extends AbstractListModel {
        private final List items = new ArrayList();

        public int getSize() {
            return items.size();
        }

        public Object getElementAt(int index) {
            return items.get(index);
        }

        public void addItem(Object item) {
            items.add(item);
            // The event names just the one new row at the end of the list.
            fireIntervalAdded(this, items.size() - 1, items.size() - 1);
        }

        public void removeAll() {
            int size = items.size();
            // Nothing is fired when the list is already empty.
            if (size == 0)
                return;
            items.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    private static class CommandRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Object shown = value;
            // A Command is shown by the text of its default face, or by its id when it has no face
            // or the face has no text; other values are shown as the default renderer shows them.
            if (value instanceof Command) {
                Face face = ((Command) value).getDefaultFace();
                if (null != face && null != face.getText())
                    shown = face.getText();
                else
                    shown = ((Command) value).getId();
            }
            // cellHasFocus is passed as false, so no row draws a focus border.
            return super.getListCellRendererComponent(list, shown, index, isSelected, false);
        }
    }
}
