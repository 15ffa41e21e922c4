package rus.sketchpad.gui.commands;

import javax.swing.JPopupMenu;

import org.valtenix.command.CommandManager;
import org.valtenix.command.FrontableCommandGroup;
import org.valtenix.command.MenuFactory;

import rus.sketchpad.gui.components.helpers.PopupGrid;

/**
 * Frontable group whose popups show the members as a grid (e.g. the colour table): separators
 * end a row, items marked "South" go below the grid.
 */
public class GridCommandGroup extends FrontableCommandGroup {

    /**
     * Columns per row of the popup grid, the same for every popup of the group.
     */
    public static final int COLUMNS = 8;

    public GridCommandGroup(CommandManager manager, String id) {
        super(manager, id);
    }

    public GridCommandGroup(String id) {
        super(id);
    }

    public JPopupMenu createPopupMenu(String faceId, MenuFactory factory) {
        JPopupMenu popup = super.createPopupMenu(faceId, factory);
        // Every popup the base builds gets the grid with COLUMNS columns.
        PopupGrid.installGrid(popup, COLUMNS);
        return popup;
    }
}
