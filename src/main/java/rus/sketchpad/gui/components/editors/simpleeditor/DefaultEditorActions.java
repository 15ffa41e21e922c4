/*
 * Provides the action set for a text component whose content holds HTML-like tags as plain text:
 * cut, copy, paste, delete and select-all, actions that insert b, u, i, sub and sup tags, and a
 * formatter that italicises the selection and subscripts digits that follow letters. createActions
 * fills the inherited name-to-action map, and the toolbar groups look those instances up through
 * byName. All actions extend SimpleEditorAction, which loads the label and icon through
 * ResourceHelper and, for selection-dependent actions, refreshes the enabled state on every caret
 * move. Each edit rebuilds the whole text with setText and then places the caret explicitly.
 */
package rus.sketchpad.gui.components.editors.simpleeditor;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.UiUtils;
import rus.sketchpad.global.ResourceHelper;

public class DefaultEditorActions extends EditorKitActions {
	private static final Log log = LogFactory.getLog(DefaultEditorActions.class);
    public static final String DELETE_ACTION_NAME = "delete";
    public static final String SELECT_ALL_ACTION_NAME = "select-all";
    public static final String FORMAT_SEGMENT_NAME_ACTION_NAME = "format-segment-name";
    public static final String INSERT_PI = "INSERT_PI";
    public static final String INSERT_E = "INSERT_E";

    public DefaultEditorActions(JTextComponent editor) {
        super(editor);
        // The map is created by the superclass constructor, which has already run at this point;
        // until createActions fills the map, byName returns null for every name.
        createActions();
    }

    /**
     * Returns four groups; EditorToolbarBuilder puts a separator between groups. Delete and
     * select-all are registered in the map but have no place on the toolbar.
     */
    public Action[][] getToolbarActions() {
        return new Action[][] {
                {
                        byName(CUT_ACTION_NAME),
                        byName(COPY_ACTION_NAME),
                        byName(PASTE_ACTION_NAME),
                },
                {
                        byName(BOLD_ACTION_NAME),
                        byName(UNDERLINE_ACTION_NAME),
                        byName(ITALIC_ACTION_NAME),
                },
                {
                        byName(SUBSCRIPT_ACTION_NAME),
                        byName(SUPERSCRIPT_ACTION_NAME),
                },
                {
                        byName(FORMAT_SEGMENT_NAME_ACTION_NAME),
                }
        };
    }

    /**
     * Builds new instances on each call instead of reusing the ones in the map. Every new cut,
     * copy and delete instance therefore registers one more caret listener on the editor.
     */
    public Action[][] getPopupMenuActions() {
        return new Action[][] {
                {
                        new CutAction(editor, true),
                        new CopyAction(editor, true),
                        new PasteAction(editor, true),
                        new DeleteAction(editor, true),
                },
                {
                        new SelectAllAction(editor, true),
                }
        };
    }

    protected void createActions() {
        nameToAction.put(EditorKitActions.CUT_ACTION_NAME, new CutAction(editor, true));
        nameToAction.put(EditorKitActions.COPY_ACTION_NAME, new CopyAction(editor, true));
        nameToAction.put(EditorKitActions.PASTE_ACTION_NAME, new PasteAction(editor, true));
        nameToAction.put(DELETE_ACTION_NAME, new DeleteAction(editor, true));
        nameToAction.put(SELECT_ALL_ACTION_NAME, new SelectAllAction(editor, true));

        nameToAction.put(EditorKitActions.BOLD_ACTION_NAME, new SimpleBoldAction(editor, true));
        nameToAction.put(EditorKitActions.UNDERLINE_ACTION_NAME, new SimpleUnderlineAction(editor, true));
        nameToAction.put(EditorKitActions.ITALIC_ACTION_NAME, new SimpleItalicAction(editor, true));
        nameToAction.put(EditorKitActions.SUBSCRIPT_ACTION_NAME, new SimpleSubscriptAction(editor, true));
        nameToAction.put(EditorKitActions.SUPERSCRIPT_ACTION_NAME, new SimpleSuperscriptAction(editor, true));

        nameToAction.put(FORMAT_SEGMENT_NAME_ACTION_NAME, new FormatSegmentNameAction(editor, true));
    }

    protected class FormatSegmentNameAction extends SimpleEditorAction {
        public FormatSegmentNameAction(JTextComponent comp, boolean withName) {
            super(comp, "gui.text-editor-actions.format-segment-name", "/rus/sketchpad/gui/icons/button-beatify.png", withName, true);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The text is split into the parts before, inside and after the selection;
                // getText(offset, length) throws BadLocationException if a range falls outside the
                // document.
                int selStart = comp.getSelectionStart();
                int selEnd = comp.getSelectionEnd();
                int countAll = comp.getText().length();

                String beforeSelectedText = comp.getText(0, selStart);
                String selectedText = comp.getText(selStart, selEnd - selStart);
                String afterSelectedText = comp.getText(selEnd, countAll - selEnd);

                final String formattedText = addSegmentNameFormatting(selectedText);
                comp.setText(beforeSelectedText + formattedText + afterSelectedText);
                // Leaves the caret just after the formatted text.
                comp.setCaretPosition(beforeSelectedText.length() + formattedText.length());
                comp.requestFocusInWindow();
            } catch (BadLocationException ignore) {
				log.error("If you can see this message and your editor doesn't work, blame Oleg for this fault.", ignore);
            }
        }

        /**
         * Opens an italic run, switches to sub when a digit follows a letter, and switches back to
         * italic when a non-digit follows a digit inside sub. For example, "H2O" becomes
         * <i>H</i><sub>2</sub><i>O</i>, and "x12" becomes <i>x</i><sub>12</sub> because the second
         * digit does not follow a letter. In "2x" the leading digit stays in italic, and empty
         * input gives <i></i>.
         */
        private String addSegmentNameFormatting(String text) {
            final StringBuilder sb = new StringBuilder();
            // цифры следующие за буквой - ставим в subscript (во все короткие формулки, они и должны попасть)
            // цифры не до и не после буквы, - не трогаем

            sb.append("<i>");
            String currentTag = "i";
            boolean isPrevLetter = false, isPrevDigit = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                boolean isDigit = Character.isDigit(ch);
                if (isDigit && isPrevLetter) {
                    sb.append("</i>").append("<sub>");
                    currentTag = "sub";
                }
                if (!isDigit && isPrevDigit && "sub".equals(currentTag)) {
                    sb.append("</sub>").append("<i>");
                    currentTag = "i";
                }

                sb.append(ch);
                isPrevLetter = Character.isLetter(ch);
                isPrevDigit = isDigit;
            }

            // Closes whichever tag is still open, so the output always has matching open and close
            // tags.
            sb.append("</").append(currentTag).append(">");
            return sb.toString();
        }

        @Override
        public boolean isEnabled() {
            // Enabled only while text is selected; because this action is selection-dependent, the
            // state is recomputed on every caret change.
            return null != comp.getSelectedText();
        }
    }

    protected class SimpleSuperscriptAction extends TagWrappingAction {
        public SimpleSuperscriptAction(JTextComponent comp, boolean withName) {
            super(comp, "sup", "gui.text-editor-actions.make-superscript", "/rus/sketchpad/gui/icons/button-superscript.png", withName);
        }
    }

    protected class SimpleSubscriptAction extends TagWrappingAction {
        public SimpleSubscriptAction(JTextComponent comp, boolean withName) {
            super(comp, "sub", "gui.text-editor-actions.make-subscript", "/rus/sketchpad/gui/icons/button-subscript.png", withName);
        }
    }

    protected class SimpleUnderlineAction extends TagWrappingAction {
        public SimpleUnderlineAction(JTextComponent comp, boolean withName) {
            super(comp, "u", "gui.text-editor-actions.make-underlined", "/rus/sketchpad/gui/icons/button-underline.png", withName);
        }
    }

    protected class SimpleItalicAction extends TagWrappingAction {
        public SimpleItalicAction(JTextComponent comp, boolean withName) {
            super(comp, "i", "gui.text-editor-actions.make-italic", "/rus/sketchpad/gui/icons/button-italic.png", withName);
        }
    }

    protected class SimpleBoldAction extends TagWrappingAction {
        public SimpleBoldAction(JTextComponent comp, boolean withName) {
            super(comp, "b", "gui.text-editor-actions.make-bold", "/rus/sketchpad/gui/icons/button-bold.png", withName);
        }
    }

    protected abstract class TagWrappingAction extends SimpleEditorAction {
        /**
         * The bare tag name, without angle brackets, which is written into both the opening and
         * the closing tag.
         */
        protected String wrapWithTag;

        public TagWrappingAction(JTextComponent comp, String wrapWithTag, String labelKey, String iconName, boolean withName) {
            // Passes false, so no caret listener is added; these actions do not override isEnabled
            // and work both with and without a selection.
            super(comp, labelKey, iconName, withName, false);
            this.wrapWithTag = wrapWithTag;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                if (null == comp.getSelectedText()) {
                    int curPos = comp.getCaretPosition();
                    int countAll = comp.getText().length();

                    String beforeText = comp.getText(0, curPos);
                    String afterText = comp.getText(curPos, countAll - curPos);

                    // Without a selection, an empty tag pair is inserted at the caret.
                    final String resultText = beforeText + "<" + wrapWithTag + "></" + wrapWithTag + ">" + afterText;
                    comp.setText(resultText);
                    // Puts the caret between the tags, right after the opening tag. For tag b at
                    // caret 5, the opening tag "<b>" is 1 + 2 = 3 characters long, so the caret
                    // lands at 8.
                    comp.setCaretPosition(beforeText.length() + wrapWithTag.length() + 2);
                    comp.requestFocusInWindow();
                } else {
                    int selStart = comp.getSelectionStart();
                    int selEnd = comp.getSelectionEnd();
                    int countAll = comp.getText().length();

                    String beforeSelectedText = comp.getText(0, selStart);
                    String selectedText = comp.getText(selStart, selEnd - selStart);
                    String afterSelectedText = comp.getText(selEnd, countAll - selEnd);

                    String resultText = beforeSelectedText + "<" + wrapWithTag + ">" + selectedText
                            + "</" + wrapWithTag + ">" + afterSelectedText;
                    comp.setText(resultText);
                    // Puts the caret after the closing tag: the two tags add 2*len + 5 characters.
                    // For tag b, 4 characters before and selection "abc", the caret lands at 4 + 2
                    // + 2 + 3 + 3 = 14, which is 4 plus the length of "<b>abc</b>".
                    comp.setCaretPosition(beforeSelectedText.length() + 2*wrapWithTag.length() + 2 + 3 + selectedText.length());
                    comp.requestFocusInWindow();
                }
            } catch (BadLocationException ignore) {
				log.error("If you can see this and your editor fails, blame Oleg for this fault.", ignore);
            }
        }
    }

    protected class SelectAllAction extends SimpleEditorAction {
        public SelectAllAction(JTextComponent comp, boolean withName) {
            // Has no icon and no caret listener; the isEnabled override is computed each time it
            // is queried, and it needs enabled state and non-empty text.
            super(comp, "gui.text-editor-actions.select-all", null, withName, false);
        }

        public void actionPerformed(ActionEvent e) {
            comp.selectAll();
        }

        @Override
        public boolean isEnabled() {
            return comp.isEnabled() && comp.getText().length() > 0;
        }
    }

    protected class CopyAction extends SimpleEditorAction {
        public CopyAction(JTextComponent comp, boolean withName) {
            super(comp, "gui.text-editor-actions.copy", "/rus/sketchpad/gui/icons/button-copy.png", withName, true);
        }

        public void actionPerformed(ActionEvent e) {
            Clipboard cb = UiUtils.getClipboard();
            String str = comp.getSelectedText();
            // The clipboard owner is null, so this action receives no notice when another program
            // replaces the contents.
            cb.setContents(new StringSelection(str), null);
        }

        @Override
        public boolean isEnabled() {
            return comp.isEnabled() && comp.getSelectedText() != null;
        }
    }

    protected class DeleteAction extends SimpleEditorAction {
        public DeleteAction(JTextComponent comp, boolean withName) {
            super(comp, "gui.text-editor-actions.delete", "/rus/sketchpad/gui/icons/button-delete.png", withName, true);
        }

        public void actionPerformed(ActionEvent e) {
            // Passing null to replaceSelection removes the selected text and inserts nothing.
            comp.replaceSelection(null);
        }

        @Override
        public boolean isEnabled() {
            return  comp.isEditable() && comp.isEnabled() && comp.getSelectedText() != null;
        }
    }

    protected class PasteAction extends SimpleEditorAction {
        public PasteAction(JTextComponent comp, boolean withName) {
            super(comp, "gui.text-editor-actions.paste", "/rus/sketchpad/gui/icons/button-paste.png", withName, false);
        }

        public void actionPerformed(ActionEvent e) {
            Clipboard cb = UiUtils.getClipboard();
            Transferable content = cb.getContents(comp);
            try {
                // Only string content is accepted. Any exception in this block, such as an
                // unsupported flavor or empty clipboard content, is logged and not rethrown. The
                // pasted text is inserted at the caret, and any selection is left in place.
                String text = (String) content.getTransferData(DataFlavor.stringFlavor);
                int curPos = comp.getCaretPosition();
                int countAll = comp.getText().length();

                String beforeText = comp.getText(0, curPos);
                String afterText = comp.getText(curPos, countAll - curPos);

                final String resultText = beforeText + text + afterText;
                comp.setText(resultText);
                comp.setCaretPosition(beforeText.length() + text.length());
            } catch (Exception ex) {
				log.error("Something went wrong while working with the clipboard.", ex);
            }
        }

        @Override
        public boolean isEnabled() {
            // Enabled only for an editable, enabled component whose clipboard currently offers
            // string data; there is no caret listener, so this value is computed whenever it is
            // queried.
            if (comp.isEditable() && comp.isEnabled()) {
                Clipboard cb = UiUtils.getClipboard();
                Transferable content = cb.getContents(this);
                return null != content && content.isDataFlavorSupported(DataFlavor.stringFlavor);
            } else {
                return false;
            }
        }
    }

    protected class CutAction extends SimpleEditorAction {
        public CutAction(JTextComponent comp, boolean withName) {
            super(comp, "gui.text-editor-actions.cut", "/rus/sketchpad/gui/icons/button-cut.png", withName, true);
        }

        public void actionPerformed(ActionEvent e) {
            Clipboard cb = UiUtils.getClipboard();
            String str = comp.getSelectedText();
            cb.setContents(new StringSelection(str), null);
            // Copies the selection to the clipboard first, then removes it from the text.
            comp.replaceSelection("");
        }

        @Override
        public boolean isEnabled() {
            return comp.isEditable() && comp.isEnabled() && comp.getSelectedText() != null;
        }
    }

    protected abstract class SimpleEditorAction extends AbstractAction {
        protected final JTextComponent comp;

        public SimpleEditorAction(final JTextComponent comp, String labelKey, String iconName, boolean withName, boolean textDependent) {
            // The label is looked up only when withName is set and is otherwise empty; the icon is
            // loaded only when a path is given.
            super(withName ? ResourceHelper.getString(labelKey) : "", null != iconName ? ResourceHelper.loadIcon(iconName) : null);
            this.comp = comp;
            if (textDependent) {
                // refresh the enabled state whenever the caret or selection changes
                comp.addCaretListener(new CaretListener() {
                    public void caretUpdate(CaretEvent e) {
                        // Stores the computed value from the subclass's isEnabled override.
                        // AbstractAction fires an "enabled" property change on this, so buttons
                        // and menu items bound to the action update.
                        setEnabled(isEnabled());
                    }
                });
            }
        }
    }
}
