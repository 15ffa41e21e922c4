/*
 * Builds the Swing actions for a small text editor whose formatting is written as inline
 * HTML-style tags: clipboard cut/copy/paste, delete, select-all, tag wrapping for bold, italic,
 * underline, subscript and superscript, symbol insertion, and a segment-name formatter. The
 * constructor registers one instance of each main action in the inherited name-to-action map, so
 * the toolbar and key bindings can look them up by string name. The popup menu gets freshly built
 * instances instead. Every action extends SimpleEditorAction, which holds the target text
 * component, resolves its label and icon from resources, and can recompute its enabled state on
 * each caret move. Most editing actions read the text around the caret or selection, rebuild the
 * whole string, call setText, and then place the caret explicitly.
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

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.GuiUtils;

/**
 * Default editor kit action provider.
 */
public class DefaultEditorKitActions extends AbstractEditorKitActions {
  /** Common logging facility. */
  static final Log LOG = LogFactory.getLog(DefaultEditorKitActions.class);

  /** Name of the delete action. */
  public static final String DELETE_ACTION_NAME = "delete";

  /** Name of the "select all" action. */
  public static final String SELECT_ALL_ACTION_NAME = "select-all";

  /** Name of the "format segment name" action. */
  public static final String FORMAT_SEGMENT_NAME_ACTION_NAME = "format-segment-name";

  /** Insert PI Action name. */
  public static final String INSERT_PI = "INSERT_PI";

  /** Insert E Action name. */
  public static final String INSERT_E = "INSERT_E";

  /**
   * Creates the actions for the given editor.
   */
  public DefaultEditorKitActions(JTextComponent editor) {
    // The superclass must set up the editor and the name-to-action map first, because
    // createActions fills that map with actions bound to this editor.
    super(editor);
    // createActions is protected and runs from the constructor. An override in a subclass
    // therefore runs before that subclass's own field initialisers.
    createActions();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Action[][] getToolbarActions() {
    // Each inner array is one group of buttons. EditorActions.getToolbar turns each entry into an
    // icon-only button and puts a separator between groups, so this gives four groups. The names
    // must match the keys used in createActions.
    return new Action[][]{
      {byName("cut"), byName("copy"), byName("paste")},
      {byName("bold"), byName("underline"), byName("italic")},
      {byName("subscript"), byName("superscript")},
      {byName(FORMAT_SEGMENT_NAME_ACTION_NAME)}
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Action[][] getPopupMenuActions() {
    // These are new instances, separate from the registered ones. Because most are built with
    // caret listening on, each call attaches further caret listeners to the editor.
    return new Action[][]{
      {
        new CutAction(editor, true),
        new CopyAction(editor, true),
        new PasteAction(editor, true),
        new DeleteAction(editor, true)
      }, {
        new SelectAllAction(editor, true)
      }
    };
  }

  /**
   * Creates the actions and registers them by name.
   */
  protected void createActions() {
    // The last constructor argument decides whether the action refreshes its enabled state on
    // caret moves. Cut, copy and delete pass true here because their availability depends on the
    // selection.
    nameToAction.put("cut", new CutAction(editor, true));
    nameToAction.put("copy", new CopyAction(editor, true));
    nameToAction.put("paste", new PasteAction(editor, true));
    nameToAction.put(DELETE_ACTION_NAME, new DeleteAction(editor, true));
    nameToAction.put(SELECT_ALL_ACTION_NAME, new SelectAllAction(editor, true));

    // Tag-wrapping actions never listen to the caret: TagWrappingAction always passes false to its
    // superclass.
    nameToAction.put("bold", new SimpleBoldAction(editor, true));
    nameToAction.put("underline", new SimpleUnderlineAction(editor, true));
    nameToAction.put("italic", new SimpleItalicAction(editor, true));
    nameToAction.put("subscript", new SimpleSubscriptAction(editor, true));
    nameToAction.put("superscript", new SimpleSuperscriptAction(editor, true));

    // Delete and select-all are registered here but not placed on the toolbar. They stay reachable
    // through byName, for example for key bindings.
    nameToAction.put(FORMAT_SEGMENT_NAME_ACTION_NAME, new FormatSegmentNameAction(editor, true));
  }

  /**
   * Copy to clipboard action.
   */
  public class CopyAction extends SimpleEditorAction {

    public CopyAction(JTextComponent editor, boolean isTextVisible) {
      // The final true makes copy listen to the caret, so its enabled state follows whether text
      // is selected.
      super(
        editor,
        "gui.text-editor-actions.copy",
        "/rus/sketchpad/gui/icons/button-copy.gif",
        isTextVisible,
        true
      );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      Clipboard c = GuiUtils.getClipboard();
      // isEnabled requires a selection, so this is normally non-null when the action fires.
      // StringSelection wraps the text, and passing null as the owner means no ownership-lost
      // callback is received.
      String selection = comp.getSelectedText();
      c.setContents(new StringSelection(selection), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
      return comp.isEnabled() && (null != comp.getSelectedText());
    }

  }

  /**
   * Cut to clipboard action.
   */
  public class CutAction extends SimpleEditorAction {

    public CutAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "gui.text-editor-actions.cut",
        "/rus/sketchpad/gui/icons/button-cut.gif",
        isTextVisible,
        true
      );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      Clipboard c = GuiUtils.getClipboard();
      String selection = comp.getSelectedText();
      c.setContents(new StringSelection(selection), null);
      // Copying happens before removal, so the cut text is on the clipboard even though
      // replaceSelection then deletes it.
      comp.replaceSelection("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
      // Cut needs an editable, enabled component with a non-null selection. This is stricter than
      // copy, which does not check editability.
      return comp.isEditable() && comp.isEnabled() && (null != comp.getSelectedText());
    }

  }

  /**
   * Deletes the selected text.
   */
  public class DeleteAction extends SimpleEditorAction {

    public DeleteAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "gui.text-editor-actions.delete",
        "/rus/sketchpad/gui/icons/button-delete.gif",
        isTextVisible,
        true
      );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      // JTextComponent.replaceSelection treats null like an empty string, so the selected text is
      // removed and nothing is inserted.
      comp.replaceSelection(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
      return comp.isEditable() && comp.isEnabled() && (null != comp.getSelectedText());
    }

  }

  /**
   * Formats the selected segment name.
   */
  public class FormatSegmentNameAction extends SimpleEditorAction {
    public FormatSegmentNameAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "gui.text-editor-actions.format-segment-name",
        "/rus/sketchpad/gui/icons/button-beatify.gif",
        isTextVisible,
        true
      );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      // The text is split into three parts around the selection. Only the middle part is
      // rewritten, and the whole text is then replaced with setText.
      try {
        int selectionStart = comp.getSelectionStart();
        int selectionEnd = comp.getSelectionEnd();
        int documentLength = comp.getText().length();

        String preSelection = comp.getText(0, selectionStart);
        String selection = comp.getText(selectionStart, selectionEnd - selectionStart);
        String postSelection = comp.getText(selectionEnd, documentLength - selectionEnd);

        selection = addSegmentNameFormatting(selection);
        comp.setText(preSelection + selection + postSelection);

        // setText drops the selection, so the caret is placed right after the formatted segment.
        // For example, with a prefix of 3 chars and "x1" becoming "<i>x</i><sub>1</sub>" (20
        // chars), the caret ends at 23.
        comp.setCaretPosition(preSelection.length() + selection.length());
        // This moves keyboard focus back to the editor after the action fires from a button or
        // menu.
        comp.requestFocusInWindow();
      } catch (BadLocationException e) {
        LOG.error("If you can see this message and your editor doesn't work, blame Viktor for this fault.", e);
      }
    }

    /**
     * Adds lightweight formatting to the segment name according to the following rules:
     * <ul>
     * <li>following symbols and symbol sequences are set italic: 'a', 'b', ..., 'a1', 'a2', ..., 'f(x)', 'f\'(x)' etc.;
     * <li>each number following a variable is subscripted.
     * </ul>
     * @param segmentName segment name in simple format
     * @return segment name decorated with HTML tags
     */
    private String addSegmentNameFormatting(String segmentName) {
      // This works as a two-state machine that alternates between an open <i> and an open <sub>.
      // lastTag records which one must be closed at the end.
      StringBuffer sb = new StringBuffer();
      sb.append("<i>");
      String lastTag = "i";
      boolean lastCharacterIsLetter = false;
      boolean lastCharacterIsDigit = false;
      for (int i = 0; i < segmentName.length(); i++) {
        char c = segmentName.charAt(i);
        boolean characterIsDigit = Character.isDigit(c);
        // A digit directly after a letter closes italics and opens a subscript. A digit after
        // another digit stays in the current tag, and a digit after a non-letter stays italic. For
        // example, "12" gives "<i>12</i>".
        if (characterIsDigit && lastCharacterIsLetter) {
          sb.append("</i>");
          sb.append("<sub>");
          lastTag = "sub";
        }
        // The first non-digit after a subscripted run returns to italics. Tracing "a12b": "<i>a",
        // then "</i><sub>1", then "2", then "</sub><i>b", which closes as
        // "<i>a</i><sub>12</sub><i>b</i>".
        if (!characterIsDigit && lastCharacterIsDigit && "sub".equals(lastTag)) {
          sb.append("</sub>");
          sb.append("<i>");
          lastTag = "i";
        }
        sb.append(c);
        lastCharacterIsLetter = Character.isLetter(c);
        lastCharacterIsDigit = characterIsDigit;
      }
      // The tag still open is closed. Empty input yields "<i></i>".
      sb.append("</" + lastTag + ">");
      return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
      // This checks only for a selection, not editability. The caret listener keeps this state
      // current.
      return null != comp.getSelectedText();
    }
  }

  /**
   * This action is used for simple symbol insertion into the current position of the caret.
   */
  public class InsertSymbolAction extends SimpleEditorAction {
    /** Textual label to be used when needed. */
    private final String label;

    /** The symbol that should be inserted into the document. */
    private final String symbol;

    /**
     * Constructs an action from the given symbol (character).
     * @param symbol a character to be inserted
     * @param label label of the symbol
     */
    public InsertSymbolAction(JTextComponent editor, char symbol, String label) {
      // The symbol itself is passed as the resource key for the label. No icon is used, and caret
      // listening is off.
      super(editor, String.valueOf(symbol), null, true, false);
      this.label = label;
      // The tooltip shows the symbol followed by its code in lowercase hex without padding. For
      // example, 'a' gives "a(U61)".
      putValue(SHORT_DESCRIPTION, symbol + "(U" + Integer.toHexString(symbol) + ")");
      this.symbol = String.valueOf(symbol);
    }

    /**
     * Inserts the current symbol into the document at the caret position, replacing the selection if there is one.
     */
    public void actionPerformed(ActionEvent event) {
      try {
        // With no selection, the symbol is inserted at the caret. Otherwise it replaces the
        // selected range. In both cases the caret lands right after the symbol.
        if (null == comp.getSelectedText()) {
          int caretPosition = comp.getCaretPosition();
          int documentLength = comp.getText().length();
          String beforeCaret = comp.getText(0, caretPosition);
          String afterCaret = comp.getText(caretPosition, documentLength - caretPosition);
          comp.setText(beforeCaret + symbol + afterCaret);
          // For example, a caret at 4 and a one-char symbol leave the caret at 5.
          comp.setCaretPosition(beforeCaret.length() + symbol.length());
        } else {
          int selStart = comp.getSelectionStart();
          int selEnd = comp.getSelectionEnd();
          int documentLength = comp.getText().length();
          String preSelection = comp.getText(0, selStart);
          String postSelection = comp.getText(selEnd, documentLength - selEnd);
          comp.setText(preSelection + symbol + postSelection);
          comp.setCaretPosition(preSelection.length() + symbol.length());
        }
        comp.requestFocusInWindow();
      } catch (BadLocationException e) {
        LOG.error("Error in inserting symbol", e);
      }
    }

  }

  /**
   * Paste from the clipboard.
   */
  public class PasteAction extends SimpleEditorAction {

    public PasteAction(JTextComponent editor, boolean isTextVisible) {
      // Paste passes false, so it does not listen to the caret. Its enabled state depends on the
      // clipboard rather than the selection.
      super(
        editor,
        "gui.text-editor-actions.paste",
        "/rus/sketchpad/gui/icons/button-paste.gif",
        isTextVisible,
        false
      );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      Clipboard c = GuiUtils.getClipboard();
      // The component is passed as the requestor. A null result or a non-string content makes the
      // next steps throw, and that is caught below.
      Transferable t = c.getContents(comp);
      try {
        // stringFlavor delivers its data as a String, which makes this cast hold for string
        // content.
        String insertion = (String) t.getTransferData(DataFlavor.stringFlavor);
        // Paste inserts at the caret position only. An existing selection is kept in the text
        // rather than replaced.
        int caretPosition = comp.getCaretPosition();
        int documentLength = comp.getText().length();
        String beforeCaret = comp.getText(0, caretPosition);
        String afterCaret = comp.getText(caretPosition, documentLength - caretPosition);
        String result = beforeCaret + insertion + afterCaret;
        comp.setText(result);
        comp.setCaretPosition(beforeCaret.length() + insertion.length());
      } catch (Exception e) {
        LOG.error("Something went wrong while working with the clipboard.", e);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
      if (comp.isEditable() && comp.isEnabled()) {
        // The clipboard is queried on every call, so the result reflects the current clipboard
        // contents. The action itself is passed as the requestor.
        Transferable t = GuiUtils.getClipboard().getContents(this);
        return (null != t) && (t.isDataFlavorSupported(DataFlavor.stringFlavor));
      } else {
        return false;
      }
    }

  }

  /**
   * Selects all the contents of the editor.
   */
  public class SelectAllAction extends SimpleEditorAction {

    public SelectAllAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "gui.text-editor-actions.select-all",
        null,
        isTextVisible,
        false
      );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      comp.selectAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled() {
      // Select-all is available only when the enabled component holds at least one character.
      return comp.isEnabled() && (comp.getText().length() > 0);
    }

  }

  /**
   * Makes selected or following text bold.
   */
  public class SimpleBoldAction extends TagWrappingAction {

    public SimpleBoldAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "b",
        "gui.text-editor-actions.make-bold",
        "/rus/sketchpad/gui/icons/button-bold.gif",
        isTextVisible
      );
    }

  }

  /**
   * Skeleton for all actions for simple editor.
   */
  public abstract class SimpleEditorAction extends AbstractAction {
    /**
     * This is the text component that every subclass reads and edits. It is fixed at construction.
     */
    protected final JTextComponent comp;

    public SimpleEditorAction(JTextComponent editor, String descriptionResourceKey, String iconResourcePath, boolean isTextVisible, boolean listenToCaretActions) {
      // With isTextVisible false the label becomes an empty string rather than the resource text.
      // A null icon path gives an action with no icon.
      super(isTextVisible ? SketchpadResources.getString(descriptionResourceKey) : "", null != iconResourcePath ? SketchpadResources.getIcon(iconResourcePath) : null);
      this.comp = editor;
      // When enabled, a caret listener is added to the component for the lifetime of the action.
      if (listenToCaretActions) {
        comp.addCaretListener(
          new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
              // This calls the subclass's overridden isEnabled and stores the result through
              // AbstractAction.setEnabled. That fires a property change, so bound buttons and menu
              // items refresh when the selection changes.
              setEnabled(isEnabled());
            }
          }
        );
      }
    }
  }

  /**
   * Makes the selected or following text italic.
   */
  public class SimpleItalicAction extends TagWrappingAction {

    public SimpleItalicAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "i",
        "gui.text-editor-actions.make-italic",
        "/rus/sketchpad/gui/icons/button-italic.gif",
        isTextVisible
      );
    }

  }

  /**
   * Makes the selected or following text subscripted.
   */
  public class SimpleSubscriptAction extends TagWrappingAction {

    public SimpleSubscriptAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "sub",
        "gui.text-editor-actions.make-subscript",
        "/rus/sketchpad/gui/icons/button-subscript.gif",
        isTextVisible
      );
    }

  }

  /**
   * Makes the selected or following text superscripted.
   */
  public class SimpleSuperscriptAction extends TagWrappingAction {

    public SimpleSuperscriptAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "sup",
        "gui.text-editor-actions.make-superscript",
        "/rus/sketchpad/gui/icons/button-superscript.gif",
        isTextVisible
      );
    }

  }

  /**
   * Makes the selected or following text underlined.
   */
  public class SimpleUnderlineAction extends TagWrappingAction {

    public SimpleUnderlineAction(JTextComponent editor, boolean isTextVisible) {
      super(
        editor,
        "u",
        "gui.text-editor-actions.make-underlined",
        "/rus/sketchpad/gui/icons/button-underline.gif",
        isTextVisible
      );
    }

  }

  /**
   * Base for actions those perform wrapping with the given tag pair.
   */
  public abstract class TagWrappingAction extends SimpleEditorAction {

    /** Tag name that should be used in subclasses for wrapping selection or following characters. */
    protected String wrapWithTag;

    public TagWrappingAction(JTextComponent editor, String tag, String descriptionResourceKey, String iconResourcePath, boolean isTextVisible) {
      // The false argument means tag actions never track the caret and so are never disabled by
      // it.
      super(editor, descriptionResourceKey, iconResourcePath, isTextVisible, false);
      this.wrapWithTag = tag;
    }

    /**
     * This method performs wrapping of the selected text with tags, specified by the {@link #wrapWithTag} property, or
     * adds the tag pair after the caret, if there is no selection.
     */
    public void actionPerformed(ActionEvent event) {
      try {
        // With no selection, an empty tag pair is inserted at the caret and the caret is placed
        // between the tags, so typed text lands inside them.
        if (null == comp.getSelectedText()) {
          int caretPosition = comp.getCaretPosition();
          int documentLength = comp.getText().length();
          String beforeCaret = comp.getText(0, caretPosition);
          String afterCaret = comp.getText(caretPosition, documentLength - caretPosition);
          comp.setText(beforeCaret + "<" + wrapWithTag + "></" + wrapWithTag + ">" + afterCaret);
          // "<" + tag + ">" is tag length plus 2. For example, with caret 5 and tag "b", the caret
          // goes to 8, right after "<b>".
          comp.setCaretPosition(beforeCaret.length() + wrapWithTag.length() + 2);
          comp.requestFocusInWindow();
        } else {
          int selStart = comp.getSelectionStart();
          int selEnd = comp.getSelectionEnd();
          int documentLength = comp.getText().length();
          String preSelection = comp.getText(0, selStart);
          String selection = comp.getText(selStart, selEnd - selStart);
          String postSelection = comp.getText(selEnd, documentLength - selEnd);
          // The selected text is wrapped, and the rest of the text is kept unchanged.
          comp.setText(preSelection + "<" + wrapWithTag + ">" + selection + "</" + wrapWithTag + ">" + postSelection);
          // The opening tag adds tag length plus 2 and the closing tag adds tag length plus 3, so
          // the caret lands after the closing tag. For example, with a prefix of 4, "sub" and a
          // 2-char selection: 4+6+5+2 = 17.
          comp.setCaretPosition(preSelection.length() + 2 * wrapWithTag.length() + 2 + 3 + selection.length());
          comp.requestFocusInWindow();
        }
      } catch (BadLocationException e) {
        LOG.error("If you can see this and your editor fails, blame Viktor for this fault.", e);
      }
    }

  }

}
