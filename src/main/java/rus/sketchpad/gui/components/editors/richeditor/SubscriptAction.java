/*
 * Swing action "text-subscript" that flips subscript on the selection and the typing attributes,
 * reading the current state from the input attributes.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

public class SubscriptAction extends StyledEditorKit.StyledTextAction
{
    public SubscriptAction()
    {
        super("text-subscript");
    }

    public void actionPerformed(ActionEvent e)
    {
        JEditorPane editor = getEditor(e);
        StyledEditorKit kit = getStyledEditorKit(editor);
        MutableAttributeSet attr = kit.getInputAttributes();
        boolean subscript = StyleConstants.isSubscript(attr);
        SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setSubscript(sas, !subscript);
        // Passing false merges the change, so other character attributes remain; for example, a
        // caret inside subscript text turns subscript off for the selection.
        setCharacterAttributes(editor, sas, false);
    }
}
