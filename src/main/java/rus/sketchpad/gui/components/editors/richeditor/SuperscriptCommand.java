/*
 * Superscript toggle command for the rich-text toolbar; updateUI syncs its selected state with the
 * superscript flag of the editor kit's input attributes, the same flag SuperscriptAction reads
 * before flipping.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import org.valtenix.command.CommandManager;

import rus.sketchpad.gui.components.editors.AbstractTextHelper.ToggleDelegatingCommand;

public class SuperscriptCommand extends ToggleDelegatingCommand
{
    final RichTextHelper helper;

    public SuperscriptCommand(RichTextHelper helper, CommandManager manager, String id)
    {
        helper.super(manager, id);
        this.helper = helper;
    }

    @Override
    public void updateUI()
    {
        // The inherited refresh runs before the selected state is set.
        super.updateUI();

        StyledEditorKit kit = helper.getStyledKit();
        MutableAttributeSet attr = kit.getInputAttributes();
        setSelected(StyleConstants.isSuperscript(attr));
    }

}
