/*
 * Toggle command for one paragraph alignment; it shows as selected while the paragraph at the
 * selection end has its target alignment, and pressing it then reverts that paragraph to left
 * alignment.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import javax.swing.text.StyleConstants;

import org.valtenix.command.CommandManager;

import rus.sketchpad.gui.components.editors.AbstractTextHelper.ToggleDelegatingCommand;

public class AlignmentCommand extends ToggleDelegatingCommand
{
    private final int targetAlignment;
    final RichTextHelper helper;

    public AlignmentCommand(RichTextHelper helper, CommandManager cman, String command, int alignment)
    {
        helper.super(cman, command);
        this.helper = helper;
        this.targetAlignment = alignment;
    }

    @Override
    protected void handleExecute()
    {
        // Already aligned, so fall back to left-justify and refresh so the button state matches;
        // for example, a centered paragraph pressed on center becomes left-aligned.
        if (isSelected())
        {
            helper.invokeAction("left-justify");
            updateUI();
        }
        else
        {
            helper.invokeAction(getId());
        }
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        // Only the paragraph at the selection end decides the state.
        int alignment = StyleConstants.getAlignment(
                helper.pane.getStyledDocument()
                        .getParagraphElement(helper.pane.getSelectionEnd())
                        .getAttributes());
        RichTextHelper.log.info("align:" + alignment + ", alignment:" + targetAlignment);
        setSelected(alignment == targetAlignment);
    }
}
