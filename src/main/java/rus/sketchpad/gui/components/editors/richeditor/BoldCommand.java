/*
 * Bold toggle command whose selected state mirrors the editor kit's input attributes, which Swing
 * keeps for the text at the caret, so the button follows the caret.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import org.valtenix.command.CommandManager;

import rus.sketchpad.gui.components.editors.AbstractTextHelper.ToggleDelegatingCommand;

public class BoldCommand extends ToggleDelegatingCommand
{
    final RichTextHelper helper;

    public BoldCommand(RichTextHelper helper, CommandManager manager, String id)
    {
        helper.super(manager, id);
        this.helper = helper;
    }

    @Override
    public void updateUI()
    {
        super.updateUI();

        StyledEditorKit kit = helper.getStyledKit();
        // Reads the input attributes rather than scanning the selection.
        MutableAttributeSet attr = kit.getInputAttributes();
        setSelected(StyleConstants.isBold(attr));
    }
}
