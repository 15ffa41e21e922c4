/*
 * Swing action "text-superscript" that inverts the superscript flag taken from the input
 * attributes and applies the result to the selection and typing attributes.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

public class SuperscriptAction  extends StyledEditorKit.StyledTextAction
{
    public SuperscriptAction()
    {
        super("text-superscript");
    }

    public void actionPerformed(ActionEvent e)
    {
        JEditorPane editor = getEditor(e);
        StyledEditorKit kit = getStyledEditorKit(editor);
        MutableAttributeSet attr = kit.getInputAttributes();
        boolean superscript = StyleConstants.isSuperscript(attr);
        SimpleAttributeSet sas = new SimpleAttributeSet();
        // Only superscript is set in the new set, so merging with false leaves other styling,
        // subscript included, as it was.
        StyleConstants.setSuperscript(sas, !superscript);
        setCharacterAttributes(editor, sas, false);
    }
}
