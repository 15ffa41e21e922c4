/*
 * Turns a typed key into document input. Outside structures the character is inserted as plain
 * text. Inside structures the command string is offered to an ordered list of input handlers until
 * one accepts it. The create method registers five handlers in a fixed order, so script operators
 * are tried before letters, characters, parentheses and plain text. Each accepted keystroke runs
 * inside one transaction on the cursor, followed by italic formatting of the caret's container.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import app.textnav.TextStructures;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.editor.Caret2;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.ui.RawTextPane;

import tex.EditorBox;

import editor.input.CharacterInput;
import editor.input.InputHandler;
import editor.input.LetterScriptInput;
import editor.input.ParenthesisInput;
import editor.input.ScriptOperatorInput;
import editor.input.TextInput;

public class BasicEditingActions$DefaultKeyTypedAction extends TeXAction {

    /**
     * Handlers are kept in registration order, and addHandler drops duplicates, so each handler is
     * consulted at most once per keystroke.
     */
    private final List handlers = new ArrayList();

    public BasicEditingActions$DefaultKeyTypedAction(String name) {
        super(name);
    }

    public static BasicEditingActions$DefaultKeyTypedAction create(String name) {
        BasicEditingActions$DefaultKeyTypedAction action=new BasicEditingActions$DefaultKeyTypedAction(name);

        action.addHandler(ScriptOperatorInput.INSTANCE);
        action.addHandler(LetterScriptInput.INSTANCE);
        action.addHandler(CharacterInput.INSTANCE);
        action.addHandler(ParenthesisInput.INSTANCE);
        action.addHandler(TextInput.INSTANCE);

        return action;
    }

    public void addHandler(InputHandler h) {
        if (!handlers.contains(h))
            handlers.add(h);
    }

    public void actionPerformed(ActionEvent e) {
        RawTextPane editor = getEditor(e);
        if (isEnabled() && null != editor && editor.isEditable() && editor.isEnabled()) {
            if (isTypedCharacter(e)) {
                EditorBox box = (EditorBox) editor.getTextCaret().getAssociatedCursor();
                box.beginTransaction();
                insertTyped(e);
                ItalicFormatter.applyItalic(box.getCaretPosition().block.getContainer());
                box.endTransaction();
            }
        }
    }

    private void insertTyped(ActionEvent e) {
        String command = e.getActionCommand();

        RawTextPane tp = getEditor(e);
        Caret2 toInsert = tp.getTextCaret();
        EditorBox box = (EditorBox) toInsert.getAssociatedCursor();

        // no character input inside structures.
        if (!TextStructures.isInsideStructure(box.getCaretPosition().block)) {
            toInsert.insertText(command);
            return;
        }

        // inside structures try to expand the user input into structure
        command = command.replaceAll("-","\u2212").replaceAll(" ","~");


        // The loop stops at the first handler that returns true; if none does, the keystroke is
        // dropped with no feedback.
        boolean canHandle = false;
        try {
            for (Iterator iterator = handlers.iterator(); iterator.hasNext() && !canHandle;) {
                canHandle = ((InputHandler) iterator.next()).handle(command, box);
            }
        } catch (TeXFormulaParser.TeXParseException e1) {
            // A handler's parse failure becomes an unchecked exception that leaves actionPerformed
            // before the italic pass and endTransaction run.
            throw new RuntimeException("Failed to parse TeX chunk that is known to be valid!", e1);
        }
    }

    /**
     * Accepts only a non-empty command, with neither Alt nor Ctrl held, whose first character is
     * printable: code 0x20 or above and not 0x7F. For example, a tab (0x09) is rejected and a
     * space (0x20) is accepted.
     */
    private boolean isTypedCharacter(ActionEvent e) {
        String s = e.getActionCommand();
        if ((s == null) || (s.length() == 0)) {
            return false;
        }
        int mod = e.getModifiers();
        if ((mod & ActionEvent.ALT_MASK) != 0 || (mod & ActionEvent.CTRL_MASK) != 0) {
            return false;
        } else {
            char c = s.charAt(0);
            return (c >= 0x20) && (c != 0x7F);
        }
    }
}
