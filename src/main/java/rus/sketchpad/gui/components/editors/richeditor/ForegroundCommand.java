/*
 * Command that applies one fixed text color by invoking the helper's "foreground-color" action
 * with that color in string form.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.Color;

import org.valtenix.command.CommandManager;

import rus.sketchpad.gui.components.editors.AbstractTextHelper.DelegatingCommand;
import rus.sketchpad.storage.StorageUtils;

public class ForegroundCommand extends DelegatingCommand
{
    private final Color color;
    final RichTextHelper helper;

    public ForegroundCommand(RichTextHelper helper, CommandManager cman, String s, Color color)
    {
        helper.super(cman, s);
        this.helper = helper;
        this.color = color;
    }

    /**
     * No id is passed; the color drop-down builds its commands through this form.
     */
    public ForegroundCommand(RichTextHelper helper, org.valtenix.command.CommandManager cman, Color color)
    {
        helper.super(cman);
        this.helper = helper;
        this.color = color;
    }

    @Override
    protected void handleExecute()
    {
        // The color travels as a string because the registered ForegroundAction has no color of
        // its own.
        helper.invokeAction("foreground-color",
                StorageUtils.toString(color, false));
    }
}
