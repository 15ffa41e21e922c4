package rus.sketchpad.gui.dialogs;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;

import rus.sketchpad.gui.dialogs.dndtree.CommandNode;

/**
 * Command tree renderer of an edited tree: nodes the rules do not let the user move or remove
 * are shown in italics and greyed.
 */
public class CommandNodeRendererEx extends CommandNodeRenderer {

    private final CustomizeUIDialog.NodeRules rules;

    public CommandNodeRendererEx(CustomizeUIDialog.NodeRules rules) {
        this.rules = rules;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        Font font = tree.getFont();
        if (value instanceof CommandNode && null != rules) {
            CommandNode node = (CommandNode) value;
            // A node is fixed only when the rules allow neither moving nor removing it.
            boolean fixed = !rules.canMove(node) && !rules.canRemove(node);
            if (fixed) {
                if (null != font)
                    setFont(font.deriveFont(Font.ITALIC));
                if (!sel)
                    setForeground(java.awt.Color.GRAY);
                return this;
            }
        }
        // The component is reused for every row, so the font is reset; otherwise italics would
        // carry over to the next row.
        setFont(font);
        return this;
    }
}
