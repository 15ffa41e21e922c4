/*
 * Callback that copies from a source CommandNode into a new child node.
 */
package rus.sketchpad.gui.dialogs;

import rus.sketchpad.gui.dialogs.dndtree.CommandNode;

public interface CommandNodeCopier
{
    public void copy(CommandNode newChild, CommandNode sourceNode);
}
