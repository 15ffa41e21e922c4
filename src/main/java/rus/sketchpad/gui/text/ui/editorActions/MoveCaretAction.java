package rus.sketchpad.gui.text.ui.editorActions;

import java.awt.event.ActionEvent;

import rus.sketchpad.gui.text.editor.MovementCommand;
import rus.sketchpad.gui.text.ui.RawTextPane;

/**
 * Moves the caret of the associated <code>RawTextPane</code>.
 * If Shift is depressed while the <code>Action</code>
 * is fired, the current selection is extended instead of merely updating the caret position;
 * with Ctrl the alternative movement command is used.
 * <br><br>
 * <code>MoveCaretAction</code> extracts movement key modifiers from the <code>ActionEvent</code>.
 *
 * @see ActionEvent#getModifiers()
 * @see java.awt.event.KeyEvent#getModifiers()
 */
public class MoveCaretAction extends TeXAction {

    /**
     * MoveCaretAction
     */
    private final MovementCommand plainCommand;
    /**
     * The command used when Ctrl is held.
     */
    private final MovementCommand altCommand;

    public MoveCaretAction(String name, MovementCommand plainCommand, MovementCommand altCommand) {
        super(name);
        this.plainCommand = plainCommand;
        this.altCommand = altCommand;
    }

    public void actionPerformed(ActionEvent e) {
        if (isEnabled()) {
            RawTextPane editor = getEditor(e);
            if (editor != null && editor.isEnabled() && editor.isEditable()) {
                // Shift extends the selection, Ctrl picks the alternative command; holding both
                // does both.
                boolean extendSelection = (ActionEvent.SHIFT_MASK & e.getModifiers()) != 0;
                boolean useAltCommand = (ActionEvent.CTRL_MASK & e.getModifiers()) != 0;

                editor.getTextCaret().moveCaret(
                        useAltCommand ? altCommand : plainCommand,
                        extendSelection);

            }
        }
    }
}
