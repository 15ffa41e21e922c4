/*
 * Toggles a boolean format parameter on the cursor's selection. If the selection already carries
 * the action's value, the opposite is applied; otherwise the value is applied.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.ui.RawTextPane;

public class BooleanFormatAction extends TeXAction {

    private final FormatParameter property;
    private final boolean value;

    public BooleanFormatAction(String name, FormatParameter property, boolean value) {
        super(name);
        this.property = property;
        this.value = value;
    }

    public void actionPerformed(ActionEvent e) {
        if (!isEnabled())
            return;
        RawTextPane editor = getEditor(e);
        if (editor == null || !editor.isEnabled() || !editor.isEditable())
            return;

        TextCursor cursor = editor.getTextCaret().getAssociatedCursor();

        // The editor's default format is passed in, and only this one parameter of the result is
        // read.
        Format2 old = cursor.getSelectionFormat(editor.defaultFormat());
        // A fresh format on which only this parameter is set before it goes to the cursor.
        Format2 newFormat = new SimpleFormat();
        // The value is null when the parameter is absent. Example with value true: current true
        // gives false, while current false or null gives true.
        Boolean current = (Boolean)old.getValue(property);

        if (current != null && current.booleanValue() == value)
            newFormat.setValue(property, !value);
        else
            newFormat.setValue(property, value);

        cursor.setFormat(newFormat);
    }

}
