package rus.sketchpad.gui.components.editors.richeditor;

import javax.swing.text.StyleConstants;

import org.valtenix.command.CommandManager;

import rus.sketchpad.gui.components.editors.AbstractTextHelper.ToggleDelegatingCommand;

public class RichTextHelper$UnderlineCommand extends ToggleDelegatingCommand
{
    private final RichTextHelper rth;

    public RichTextHelper$UnderlineCommand(RichTextHelper rth, CommandManager commandManager, String text)
    {
        rth.super(commandManager, text);
        this.rth = rth;
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        // The toggle mirrors the input attributes, so its state follows the style that typing
        // would apply at the caret rather than the selected text.
        boolean isUnderline = StyleConstants.isUnderline(rth.getStyledKit().getInputAttributes());
        setSelected(isUnderline);
    }
}
