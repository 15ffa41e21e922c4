/*
 * Renders command tree nodes with their command's name, or the command id when the name is empty.
 * The icon is loaded by path and cached for all renderers. Nodes whose icon does not load keep the
 * icon the default tree renderer chose.
 */
package rus.sketchpad.gui.dialogs;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;

/**
 * Shows a command tree node by the name and icon of its command; groups without an icon keep the
 * folder icons of the tree.
 */
public class CommandNodeRenderer extends DefaultTreeCellRenderer {
    private static final Log log = LogFactory.getLog(CommandNodeRenderer.class);

    /** Icons by path; a path that does not load is remembered as null. */
    private static final Map ICONS = new HashMap();

    protected static Icon iconOf(CommandInfo info) {
        String path = info.getIcon();
        if (null == path || path.length() == 0)
            return null;
        // Synchronized because the cache is static and shared by every renderer; containsKey tells
        // a remembered failure (a stored null) from a path not yet tried, so a failing path is
        // loaded only once.
        synchronized (ICONS) {
            if (ICONS.containsKey(path))
                return (Icon) ICONS.get(path);
            Icon icon = null;
            try {
                icon = ResourceHelper.loadIcon(path);
            } catch (RuntimeException e) {
                log.debug("No icon " + path);
            }
            ICONS.put(path, icon);
            return icon;
        }
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Runs first so the selection colours and default icons are set; the command's name and
        // icon then override them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof CommandNode) {
            CommandInfo info = ((CommandNode) value).getInfo();
            if (null != info) {
                String name = info.getName();
                setText(null == name || name.length() == 0 ? info.getCommandId() : name);
                Icon icon = iconOf(info);
                if (null != icon)
                    setIcon(icon);
            }
        }
        return this;
    }
}
