/*
 * Swing text action registered as "beautify" that styles the selected text in two passes over the
 * same string: every digit run becomes subscript, then every word run becomes italic. Match
 * offsets are found in the selected text, so each one is shifted by the selection start to address
 * the document.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.event.ActionEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class BeautifyAction extends StyledEditorKit.StyledTextAction
{
    private static final Pattern DIGITS = Pattern.compile("\\d+");
    private static final Pattern WORD = Pattern.compile("\\w+");


    public BeautifyAction()
    {
        super("beautify");
    }

    /**
     * Needs a non-empty selection, which isEnabled demands; the selection start anchors every
     * match offset.
     */
    public void actionPerformed(ActionEvent e)
    {
        JEditorPane editor = getEditor(e);
        StyledDocument doc = getStyledDocument(editor);
        String selectedText = editor.getSelectedText();
        int selectionStart = editor.getSelectionStart();
        formatSelection(selectionStart, selectedText, doc);
    }

    private void formatSelection(int selectionStart, String selectedText, StyledDocument doc)
    {
        SimpleAttributeSet sa = new SimpleAttributeSet();
        // The word pass uses a fresh set, so it leaves the subscript of digit runs untouched.
        StyleConstants.setSubscript(sa, true);
        Matcher matcher = DIGITS.matcher(selectedText);
        while (matcher.find())
        {
            int len = matcher.end() - matcher.start();
            // Passing false merges subscript into the existing attributes instead of replacing
            // them; for example, selecting "H2O" at offset 10 marks one character at offset 11.
            doc.setCharacterAttributes(selectionStart + matcher.start(), len, sa, false);
        }

        sa = new SimpleAttributeSet();
        StyleConstants.setItalic(sa, true);

        // Word matches include digits, since \w covers them. Digit runs therefore become italic
        // and keep the subscript set by the first pass.
        matcher = WORD.matcher(selectedText);
        while (matcher.find())
        {
            int len = matcher.end() - matcher.start();
            doc.setCharacterAttributes(selectionStart + matcher.start(), len,
                    sa, false);
        }

    }

    /**
     * Enabled only while the focused text component has a selection of at least one character.
     */
    public boolean isEnabled()
    {
        JTextComponent ed = getFocusedComponent();
        return (ed != null) &&
                (ed.getSelectionStart() != ed.getSelectionEnd());
    }
}
