/*
 * Gives a Swing text component a helper that types HTML markup into the document as plain
 * characters instead of applying styles. The action map gets tag-wrapping actions that put a tag
 * pair around the selection or at the caret, plus an action that wraps each run of digits in the
 * selection in sub tags. getHelper creates at most one helper per component and keeps it as a
 * client property. setupEditor keeps the undo manager and document listener attached when the
 * component's document is replaced, and the toolbar buttons use the same command names as the
 * action map keys.
 */
package rus.sketchpad.gui.components.editors.htmleditor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ActionMap;
import javax.swing.JToolBar;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.TextAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandGroup;
import org.valtenix.command.CommandManager;

import rus.sketchpad.gui.commands.ToolbarFactoryEx;
import rus.sketchpad.gui.components.editors.AbstractTextHelper;
import rus.sketchpad.gui.components.editors.ITextHelper;
import rus.sketchpad.gui.components.editors.IUpdatable;

public class PlainTextHelper extends AbstractTextHelper implements ITextHelper {
    /**
     * Private so that callers go through getHelper; the command states are refreshed once the
     * superclass constructor has finished.
     */
    private PlainTextHelper(JTextComponent editor) {
        super(editor);
        updateCommandsState();
    }

    /**
     * Static so that the nested static action classes can log through it.
     */
    static final Log log = LogFactory.getLog(PlainTextHelper.class);

    /**
     * Attaches the undo manager and document listener to the current document, then follows the
     * "document" property so they move to any document set later.
     */
    protected void setupEditor(JTextComponent editor) {
        editor.setEditable(true);
        editor.validate();
        editor.getDocument().addUndoableEditListener(undoManager);
        editor.getDocument().addDocumentListener(docListener);
        // Without this listener, a document swapped in by setDocument would have no undo tracking,
        // and the old document would keep notifying the listeners.
        editor.addPropertyChangeListener("document", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                Document old = (Document) event.getOldValue();
                Document doc = (Document) event.getNewValue();
                // Either value can be null, for example when a document is set for the first time
                // or cleared.
                if (old != null) {
                    old.removeUndoableEditListener(undoManager);
                    old.removeDocumentListener(docListener);
                }
                if (doc != null) {
                    doc.addUndoableEditListener(undoManager);
                    doc.addDocumentListener(docListener);
                }
            }
        });
    }


    /**
     * Builds the toolbar from the "toolbar" group, then appends the four alignment buttons, a
     * separator and the subscript and superscript buttons. Any exception is rethrown unchecked, so
     * callers don't need to handle checked ones.
     */
    protected JToolBar createToolbar(CommandManager commandManager) {
        try {

            CommandGroup group = commandManager.getGroup("toolbar");

            ToolbarFactoryEx factory = new ToolbarFactoryEx(new Insets(0, 0, 0, 0), false, true);

            JToolBar toolbar = group.createToolBar(factory);

            toolbar.add(commandManager.getCommand("left-justify").createButton(factory, "toolbar"));
            toolbar.add(commandManager.getCommand("center-justify").createButton(factory, "toolbar"));
            toolbar.add(commandManager.getCommand("right-justify").createButton(factory, "toolbar"));
            toolbar.add(commandManager.getCommand("align-justify").createButton(factory, "toolbar"));

            toolbar.addSeparator();

            toolbar.add(commandManager.getCommand("text-subscript").createButton(factory, "toolbar"));
            toolbar.add(commandManager.getCommand("text-superscript").createButton(factory, "toolbar"));

            // Runs after the buttons exist so that their enabled state matches the current
            // selection right away.
            updateCommandsState();

            return toolbar;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Wraps the named action in a DelegatingCommand bound to cman; the cast relies on
     * DelegatingCommand being an IUpdatable.
     */
    protected IUpdatable createCommand(String actionName) {
        final DelegatingCommand command = new DelegatingCommand(cman, actionName);
        command.export();
        return (IUpdatable) command;
    }

    protected void bindAdditionalActions(JTextComponent editor) {
        // The superclass bindings go in first, so the entries below replace any superclass action
        // that has the same key.
        super.bindAdditionalActions(editor);
        ActionMap actionMap = editor.getActionMap();
        actionMap.put("font-bold", new TagWrappingAction("font-bold", "b"));
        actionMap.put("font-italic", new TagWrappingAction("font-italic", "i"));
        actionMap.put("font-underline", new TagWrappingAction("font-underline", "u"));
        actionMap.put("text-subscript", new TagWrappingAction("text-subscript", "sub"));
        actionMap.put("text-superscript", new TagWrappingAction("text-superscript", "sup"));
        // Left alignment is expressed as a bare p tag with no align attribute.
        actionMap.put("left-justify", new TagWrappingAction("left-justify", "p"));
        actionMap.put("center-justify", new TagWrappingAction("center-justify", "p", "align='center'"));
        actionMap.put("right-justify", new TagWrappingAction("right-justify", "p", "align='right'"));
        actionMap.put("align-justify", new TagWrappingAction("align-justify", "p", "align='justify'"));
        actionMap.put("beautify", new FormatSegmentNameAction("beautify"));
    }

    /**
     * Creates the helper lazily and caches it under "PLAIN_TEXT_HELPER", so repeated calls for one
     * component return the same instance.
     */
    public static PlainTextHelper getHelper(JTextComponent editor) {
        PlainTextHelper helper = (PlainTextHelper) editor.getClientProperty("PLAIN_TEXT_HELPER");
        if (helper == null) {
            helper = new PlainTextHelper(editor);
            editor.putClientProperty("PLAIN_TEXT_HELPER", helper);
        }
        return helper;
    }

    public static class FormatSegmentNameAction extends TextAction {
        /**
         * Matches each maximal run of the ASCII digits 0 to 9.
         */
        private static final Pattern digitPattern = Pattern.compile("\\d+");

        public FormatSegmentNameAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                //Action will be performed on some JTextComponent
                JTextComponent editor = getTextComponent(e);

                AbstractDocument doc = (AbstractDocument) editor.getDocument();
                String selectedText = editor.getSelectedText();

                // Acts only when text is selected and the component accepts edits; otherwise it
                // just returns focus.
                if (selectedText != null && editor.isEditable() && editor.isEnabled()) {
                    //Remember selection start
                    final int selectionStart = editor.getSelectionStart();
                    final int selectionEnd = editor.getSelectionEnd();
                    // For example, the selection "C12H22" becomes "C<sub>12</sub>H<sub>22</sub>",
                    // and replace then swaps it in as one document call.
                    final String s = formatSelection(selectedText);

                    //Change the document's state
                    doc.replace(selectionStart, selectionEnd - selectionStart, s, null);

                    //Put the caret after the replaced text
                    editor.setCaretPosition(selectionStart + s.length());
                }
                //Focusing back may be convenient
                editor.requestFocusInWindow();
            } catch (BadLocationException ex) {
                // The failure is only logged, so the action ends without rethrowing and the
                // document may be left partly changed.
                log.error("If you can see this and your editor fails, blame Quentin for this fault.", ex);
            }
        }

        /**
         * Each match is digits only, so the replacement holds no $ or backslash that
         * appendReplacement would read as a group reference or escape.
         */
        private String formatSelection(String selectedText) {
            StringBuffer buffer = new StringBuffer();
            Matcher matcher = digitPattern.matcher(selectedText);
            while (matcher.find()) {
                matcher.appendReplacement(buffer, "<sub>" + matcher.group() + "</sub>");
            }
            // Copies the text after the last match; a selection with no digits comes back
            // unchanged.
            matcher.appendTail(buffer);

            return buffer.toString();
        }

        /**
         * Checks the focused component rather than an event source, so the action is enabled only
         * while some text is selected there.
         */
        public boolean isEnabled() {
            JTextComponent component = getFocusedComponent();

            return (component != null) && (component.getSelectedText() != null);
        }
    }

    public static class TagWrappingAction extends TextAction {
        protected final String tag;
        /**
         * Null means a bare tag; otherwise the string is copied verbatim after a single space
         * inside the opening tag.
         */
        protected final String attributes;

        public TagWrappingAction(String name, String htmlTag) {
            super(name);
            tag = htmlTag;
            attributes = null;
        }

        public TagWrappingAction(String name, String htmlTag, String attributes) {
            super(name);
            tag = htmlTag;
            this.attributes = attributes;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                //Action will be performed on some JTextComponent
                JTextComponent editor = getTextComponent(e);

                Document doc = editor.getDocument();

                String selectedText = editor.getSelectedText();

                //if no selection add an empty tag pair
                if (selectedText == null) {
                    //Remember caret position
                    final int position = editor.getCaretPosition();
                    // The length before the insert gives the inserted length. For tag "b" that is
                    // 7 for "<b></b>", and subtracting 3 plus the tag length for "</b>" puts the
                    // caret at position + 3, right after "<b>".
                    final int lengthBefore = doc.getLength();

                    if (attributes == null) {
                        doc.insertString(position, "<" + tag + "></" + tag + ">", null);
                    } else {
                        doc.insertString(position, "<" + tag + " " + this.attributes + "></" + tag + ">", null);
                    }

                    //Place the caret between the opening and closing tags
                    editor.setCaretPosition(position + doc.getLength() - lengthBefore - 3 - tag.length());
                } else {
                    //Remember selection start
                    final int selectionStart = editor.getSelectionStart();
                    //Remember selection end
                    final Position posToStay = doc.createPosition(editor.getSelectionEnd());

                    // The end is held as a Position rather than an int, so it shifts by the
                    // opening tag's length. For example, with "word" selected at 10 to 14 and tag
                    // "i", "<i>" goes in at 10, the end moves to 17, and "</i>" lands there to
                    // give "<i>word</i>".
                    if (attributes == null) {
                        doc.insertString(selectionStart, "<" + tag + ">", null);
                    } else {
                        doc.insertString(selectionStart, "<" + tag + " " + this.attributes + ">", null);
                    }
                    // The offset is read again here and again for the caret, because each insert
                    // can move it.
                    doc.insertString(posToStay.getOffset(), "</" + tag + ">", null);
                    //Restore caret position
                    editor.setCaretPosition(posToStay.getOffset());
                }
                //Focusing back may be convenient
                editor.requestFocusInWindow();
            } catch (BadLocationException ex) {
                // As in the other action, the exception is logged and not rethrown.
                log.error("If you can see this and your editor fails, blame Quentin for this fault.", ex);
            }
        }
    }
}
