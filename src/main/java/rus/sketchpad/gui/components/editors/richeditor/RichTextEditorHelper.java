/*
 * Provides HTML rich-text editing for a RichTextPane by installing shared static Swing actions for
 * fonts, alignment, sub/superscript, vectors, formulas, images, object references and symbols, and
 * by building toolbar commands whose updateUI mirrors the attributes at the caret or across the
 * selection. Helpers are pooled. getHelper maps each pane to one helper through a weak map, reuses
 * detached helpers from a free list, and otherwise creates a new one tracked by a soft reference.
 * The editor field is only set by attach, which getHelper calls before returning, and the static
 * actions reach a pane's helper through getHelper when they need its selection summaries. A mouse
 * listener opens a preview dialog when a click lands on a formula element and writes the edited
 * formula back into that element's attributes.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.CommandManager;
import org.valtenix.command.Command;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.components.JEditorPaneEx;
import rus.sketchpad.gui.components.editors.EditorComponent;
import rus.sketchpad.gui.components.editors.FormulaPreviewDialog;
import rus.sketchpad.gui.components.editors.TextComponentAdapter;
import rus.sketchpad.gui.components.editors.TextEditorHelper;
import rus.sketchpad.gui.components.editors.UpdatableUi;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.gui.dialogs.DialogCloseListener;
import rus.sketchpad.gui.mathml.editorkit.HtmlStyle;
import rus.sketchpad.gui.mathml.editorkit.MathHTMLDocument;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.view.ErrorReporter;

public class RichTextEditorHelper extends TextEditorHelper {
  private static final Log log = LogFactory.getLog(RichTextEditorHelper.class);
  /**
   * Used both as the action-map key in bindAdditionalActions and as the extra name added in
   * getActionNames, so the command and the action meet under the same string.
   */
  public static final String MERGE_TEXT_AND_FORMULAE = "merge-text-and-formulae";

  /**
   * The actions are static, so every pane shares one instance of each, and each action finds its
   * target pane from the event at run time. This colour action has no fixed colour, and the Swing
   * action takes one only from a decodable action command when the event comes from the pane.
   */
  private static final Action foregroundAction = new StyledEditorKit.ForegroundAction("foreground-color", null);
  private static final Action alignJustifiedAction = new AlignmentAction("align-justify", StyleConstants.ALIGN_JUSTIFIED);
  private static final Action alignLeftAction = new AlignmentAction("left-justify", StyleConstants.ALIGN_LEFT);
  private static final Action alignRightAction = new AlignmentAction("right-justify", StyleConstants.ALIGN_RIGHT);
  private static final Action alignCenterAction = new AlignmentAction("center-justify", StyleConstants.ALIGN_CENTER);
  private static final Action subscriptAction = new SubscriptAction();
  private static final Action superscriptAction = new SuperscriptAction();
  private static final Action vectorAction = new InsertVectorAction();
  private static final Action fontFamilyAction = new StyledEditorKit.FontFamilyAction("font-family", null);
  /**
   * Built with no fixed family or size. The Swing font actions take the value from the action
   * command when the event source is the pane.
   */
  private static final Action fontSizeAction = new StyledEditorKit.FontSizeAction("font-size", -1);
  private static final Action beautifyAction = new BeautifyAction();
  private static final Action insertRefAction = new InsertReferenceAction();
  private static final Action insertFormulaAction = new InsertFormulaAction();
  private static final Action insertImageAction = new InsertImageAction();
  private static final Action mergeTextAndFormulaAction = new MergeTextAndFormulaeAction();
  private static final InsertSymbolAction insertSymbolAction = new InsertSymbolAction();

  /**
   * Private, so instances come only from getHelper, which pools and reuses them.
   */
  private RichTextEditorHelper() {
    log.info("helper: command state updated");
  }

  public void attach(EditorComponent jEditorComponent) {
    // The cast means only a RichTextPane can be attached. Any other component fails with
    // ClassCastException before the base class is attached.
    editor = ((RichTextPane) jEditorComponent.getComponent());
    super.attach(jEditorComponent);
    // Added here and removed in detach, so a pooled helper stops reacting to clicks on a pane it
    // has been released from.
    editor.addMouseListener(expressionEditListener);
  }

  public void detach() {
    // The editor field keeps pointing at the old pane after detach until the next attach replaces
    // it.
    super.detach();
    editor.removeMouseListener(expressionEditListener);
  }

  /**
   * The pane-level font set here is also the fallback that getFontFamily, getFontSize, isBold and
   * isItalic use for text that carries no attribute of its own.
   */
  public void setBaseFont(Font baseFont) {
    editor.setFont(baseFont);
    JEditorPaneEx.updateFontAndColors(editor);
  }

  public void setBaseForeground(Color baseForeground) {
    editor.setForeground(baseForeground);
    JEditorPaneEx.updateFontAndColors(editor);
  }

  public void setBaseBackground(Color baseBackground) {
    editor.setBackground(baseBackground);
    JEditorPaneEx.updateFontAndColors(editor);
  }

  protected void setupEditor(JTextComponent editor) {
    ((JTextPane) editor).setContentType("text/html");
    // Setting the content type first installs an HTML editor kit. getStyledKit casts that kit to
    // StyledEditorKit, and the HTML insert actions below need an HTML document.
    super.setupEditor(editor);
  }

  public JTextPane getTextPane() {
    return editor;
  }

  protected void bindAdditionalActions(JTextComponent textPane) {
    super.bindAdditionalActions(textPane);
    ActionMap map = textPane.getActionMap();
    map.put("font-family", fontFamilyAction);
    map.put("font-size", fontSizeAction);
    map.put("left-justify", alignLeftAction);
    map.put("center-justify", alignCenterAction);
    map.put("right-justify", alignRightAction);
    map.put("align-justify", alignJustifiedAction);
    map.put("text-subscript", subscriptAction);
    map.put("text-superscript", superscriptAction);
    map.put("text-vector", vectorAction);
    map.put("foreground-color", foregroundAction);
    map.put("beautify", beautifyAction);
    map.put("insert-object-ref", insertRefAction);
    map.put("insert-formula", insertFormulaAction);
    map.put("insert-image", insertImageAction);
    map.put(MERGE_TEXT_AND_FORMULAE, mergeTextAndFormulaAction);
    map.put("insert-symbol", insertSymbolAction);
  }

  protected String[] getActionNames() {
    // Copied into an ArrayList because the list from Arrays.asList has a fixed size and would
    // reject add.
    Collection l = new ArrayList(Arrays.asList(super.getActionNames()));
    l.add(MERGE_TEXT_AND_FORMULAE);
    return (String[]) l.toArray(new String[l.size()]);
  }

  /**
   * Font family and font size get plain UpdatableUi objects that only sync the combo boxes. The
   * listed formatting ids become toggle commands, and any other id is handed to the base class.
   */
  protected UpdatableUi createCommand(String actionId) {
    if (actionId.equals("font-family")) {
      return new UpdatableUi() {
        public void updateUI() {
          final String selectedFontFamily = getCurrentFontFamily();
          // A null family means the selection spans more than one family, so the combo is cleared
          // instead of showing one of them.
          if (selectedFontFamily != null) {
            cmbFontFamilies.setSelectedFamily(selectedFontFamily);
          } else cmbFontFamilies.setSelectedItem("");
        }
      };
    } else if (actionId.equals("font-size")) {
      return new UpdatableUi() {
        public void updateUI() {
          int fontSize = getCurrentFontSize();
          // getCurrentFontSize returns 0 for a mixed selection, so the combo shows empty text.
          if (fontSize > 0) {
            cmbFontSizes.setSelectedItem(fontSize);
          } else cmbFontSizes.setSelectedItem("");
        }
      };
    }
    final Command command;
    if (actionId.equals("font-bold")) {
      command = new BoldCommand(cman, actionId);
    } else if (actionId.equals("font-italic")) {
      command = new ItalicCommand(cman, actionId);
    } else if (actionId.equals("font-underline")) {
      command = new UnderlineCommand(cman, actionId);
    } else if (actionId.equals("left-justify")) {
      command = new AlignCommand(cman, actionId, StyleConstants.ALIGN_LEFT);
    } else if (actionId.equals("right-justify")) {
      command = new AlignCommand(cman, actionId, StyleConstants.ALIGN_RIGHT);
    } else if (actionId.equals("center-justify")) {
      command = new AlignCommand(cman, actionId, StyleConstants.ALIGN_CENTER);
    } else if (actionId.equals("align-justify")) {
      command = new AlignCommand(cman, actionId, StyleConstants.ALIGN_JUSTIFIED);
    } else if (actionId.equals("text-subscript")) {
      command = new SubscriptCommand(cman, "text-subscript");
    } else if (actionId.equals("text-superscript")) {
      command = new SuperscriptCommand(cman, "text-superscript");
    } else {
      return super.createCommand(actionId);
    }
    command.export();
    // This cast relies on each command class built above also being an UpdatableUi.
    return (UpdatableUi) command;
  }

  private StyledEditorKit getStyledKit() {
    return (StyledEditorKit) editor.getEditorKit();
  }

  /**
   * With no selection, returns the family the next typed text will get. Otherwise returns the
   * family shared by every character run in the selection, or null when they differ.
   */
  private String getCurrentFontFamily() {
    StyledEditorKit kit = getStyledKit();
    Caret c = editor.getCaret();
    int from = c.getDot();
    int to = c.getMark();
    String family;
    // If selection start and end are the same than just take input attribute
    if (from == to) return getFontFamily(kit.getInputAttributes());
    // Otherwise calculate summary information about whole selected area
    StyledDocument doc = editor.getStyledDocument();
    // Dot and mark are put in ascending order because a selection made backwards has the dot
    // before the mark.
    int selStart = Math.min(from, to);
    to = Math.max(from, to);
    from = selStart;
    family = null;
    Element elem;
    // The loop steps run by run, not character by character. For a selection from 3 to 10 over
    // runs [0,5) and [5,12), i=3 gives the first run, the next i is max(5,3)+1=6, which gives the
    // second run, and the next i is 13, which ends the loop.
    for (int i = from; i <= to; i = Math.max(elem.getEndOffset(), i) + 1) {
      elem = doc.getCharacterElement(i);
      String tmp = getFontFamily(elem.getAttributes());
      if (family == null) family = tmp;
      else if (!family.equals(tmp)) {
        // Once set to "", the value stays "" because no family equals it, so one mismatch marks
        // the whole selection as mixed.
        family = "";
      }
    }
    // Both the "" mixed marker and the unset case leave the caller with null.
    return (family == null || family.length() == 0) ? null : family;
  }

  /**
   * Same walk as getCurrentFontFamily. Here -1 means no run seen yet and -2 means sizes differ.
   * For runs of 12 and 14 the result goes -1, then 12, then -2, and 0 is returned.
   */
  private int getCurrentFontSize() {
    StyledEditorKit kit = getStyledKit();
    Caret c = editor.getCaret();
    int from = c.getDot();
    int to = c.getMark();
    int size;
    // If selection start and end are the same than just take input attribute
    if (from == to) return getFontSize(kit.getInputAttributes());
    // Otherwise calculate summary information about whole selected area
    StyledDocument doc = editor.getStyledDocument();
    int selStart = Math.min(from, to);
    to = Math.max(from, to);
    from = selStart;
    size = -1;
    Element elem;
    for (int i = from; i <= to; i = Math.max(elem.getEndOffset(), i) + 1) {
      elem = doc.getCharacterElement(i);
      int tmp = getFontSize(elem.getAttributes());
      if (size == -1) size = tmp;
      else if (size != tmp) {
        size = -2;
      }
    }
    // Both negative markers come back as 0, which callers treat as "no single size" and replace
    // with the input-attribute size.
    return (size < 0) ? 0 : size;
  }

  /**
   * When a run does not set the attribute, the pane's own font supplies the value, so plain text
   * still reports a real family. getFontSize, isBold and isItalic follow the same rule.
   */
  private String getFontFamily(AttributeSet attr) {
    String result = null;
    if (attr.getAttribute(StyleConstants.FontFamily) != null)
      result = StyleConstants.getFontFamily(attr);
    else { // take from editor's font
      result = editor.getFont().getFamily();
    }
    return result;
  }

  private int getFontSize(AttributeSet attr) {
    int result = -1;
    if (attr.getAttribute(StyleConstants.FontSize) != null)
      result = StyleConstants.getFontSize(attr);
    else { // take from editor's font
      result = editor.getFont().getSize();
    }
    return result;
  }

  private boolean isBold(AttributeSet attr) {
    boolean result = false;
    if (attr.getAttribute(StyleConstants.Bold) != null)
      result = StyleConstants.isBold(attr);
    else { // take from editor's font
      result = editor.getFont().isBold();
    }
    return result;
  }

  private boolean isItalic(AttributeSet attr) {
    boolean result = false;
    if (attr.getAttribute(StyleConstants.Italic) != null)
      result = StyleConstants.isItalic(attr);
    else { // take from editor's font
      result = editor.getFont().isItalic();
    }
    return result;
  }

  /**
   * The selected state comes from the input attributes at the caret, not from a summary of the
   * selection, with the pane font as the fallback when bold is unset.
   */
  public class BoldCommand extends ToggleActionCommand {
    public BoldCommand(CommandManager commandManager, String actionId) {
      super(commandManager, actionId);
    }

    public void updateUI() {
      super.updateUI();
      MutableAttributeSet attr = getStyledKit().getInputAttributes();
      setSelected(isBold(attr));
    }
  }

  public class ItalicCommand extends ToggleActionCommand {
    public ItalicCommand(CommandManager commandManager, String actionId) {
      super(commandManager, actionId);
    }

    public void updateUI() {
      super.updateUI();
      MutableAttributeSet attr = getStyledKit().getInputAttributes();
      setSelected(isItalic(attr));
    }
  }


  /**
   * Unlike bold and italic there is no pane-font fallback: StyleConstants.isUnderline gives false
   * when the attribute is absent.
   */
  public class UnderlineCommand extends ToggleActionCommand {
    public UnderlineCommand(CommandManager commandManager, String actionId) {
      super(commandManager, actionId);
    }

    public void updateUI() {
      super.updateUI();
      MutableAttributeSet attr = getStyledKit().getInputAttributes();
      setSelected(StyleConstants.isUnderline(attr));
    }
  }

  /**
   * Reads only the caret's input attributes. An absent attribute counts as not subscript.
   */
  public class SubscriptCommand extends ToggleActionCommand {
    public SubscriptCommand(CommandManager commandManager, String actionId) {
      super(commandManager, actionId);
    }

    public void updateUI() {
      super.updateUI();
      MutableAttributeSet attr = getStyledKit().getInputAttributes();
      setSelected(StyleConstants.isSubscript(attr));
    }
  }

  /**
   * Mirrors SubscriptCommand for the superscript flag.
   */
  public class SuperscriptCommand extends ToggleActionCommand {
    public SuperscriptCommand(CommandManager commandManager, String actionId) {
      super(commandManager, actionId);
    }

    public void updateUI() {
      super.updateUI();
      MutableAttributeSet attr = getStyledKit().getInputAttributes();
      setSelected(StyleConstants.isSuperscript(attr));
    }
  }

  /**
   * One instance exists per alignment id. It shows as selected when the paragraph at the selection
   * end has the alignment it was built with.
   */
  public class AlignCommand extends ToggleActionCommand {
    private final int alignment;

    public AlignCommand(CommandManager commandManager, String actionId, int alignment) {
      super(commandManager, actionId);
      this.alignment = alignment;
    }

    /**
     * Clicking an alignment that is already selected sets the paragraph back to left alignment and
     * refreshes the toggle state. Otherwise it runs the action registered under this command's id.
     */
    protected void handleExecute() {
      if (isSelected()) {
        invokeAction("left-justify");
        updateUI();
      } else {
        invokeAction(getId());
      }
    }

    public void updateUI() {
      super.updateUI();
      StyledDocument doc = (StyledDocument) editor.getDocument();
      int p0 = editor.getSelectionEnd();
      // Only the paragraph holding the selection end is checked, so a selection across several
      // paragraphs reflects the last one.
      Element paragraph = doc.getParagraphElement(p0);
      AttributeSet a = paragraph.getAttributes();
      // String.valueOf turns a missing attribute into "null", which matches none of the branches
      // below and so falls through to the StyleConstants value.
      String htmlAlignment = String.valueOf(a.getAttribute(HTML.Attribute.ALIGN));

      final int a2;
      if ("center".equals(htmlAlignment)) {
        a2 = StyleConstants.ALIGN_CENTER;
      } else if ("justify".equals(htmlAlignment)) {
        a2 = StyleConstants.ALIGN_JUSTIFIED;
      } else if ("right".equals(htmlAlignment)) {
        a2 = StyleConstants.ALIGN_RIGHT;
      } else {
        // Reached for an HTML value of "left", or when no HTML value is set. For example, a
        // paragraph with neither attribute yields ALIGN_LEFT, the StyleConstants default.
        a2 = StyleConstants.getAlignment(a);
      }
      setSelected(a2 == alignment);
    }
  }

  /**
   * A variant of the Swing alignment action that writes the HTML align and CSS text-align
   * attributes alongside the StyleConstants value, so the alignment appears in the HTML markup and
   * AlignCommand can read it back.
   */
  protected static class AlignmentAction extends StyledEditorKit.StyledTextAction {

    /**
     * Create this object with the appropriate identifier.
     *
     * @param nm        the name of the action
     * @param alignment the alignment value, one of
     *                  <ul>
     *                  <li>StyleConstants.ALIGN_LEFT
     *                  <li>StyleConstants.ALIGN_CENTER
     *                  <li>StyleConstants.ALIGN_RIGHT
     *                  <li>StyleConstants.ALIGN_JUSTIFIED
     *                  </ul>
     */
    public AlignmentAction(String nm, int alignment) {
      super(nm);
      this.alignment = alignment;
    }

    /**
     * Sets the alignment.  If there is a value in the
     * <code>ActionEvent.getActionCommand</code>, this will
     * be used to determine the alignment.  If it doesn't determine
     * a valid alignment from the command, the alignment will
     * be determined from the value given at construction time.
     *
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
      JEditorPane editor = getEditor(e);
      if (editor != null) {
        int align = alignment;
        // The action command overrides the built-in alignment only when the event comes from the
        // pane itself and parses as a decimal integer. Any other text is ignored and the
        // constructor value is used.
        if ((e != null) && (e.getSource() == editor)) {
          String s = e.getActionCommand();
          try {
            align = Integer.parseInt(s, 10);
          } catch (NumberFormatException nfe) {
          }
        }
        MutableAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setAlignment(attr, align);
        // Only the four StyleConstants alignment values get HTML and CSS attributes. Any other
        // parsed number sets the StyleConstants alignment alone.
        if (align == StyleConstants.ALIGN_LEFT) {
          attr.addAttribute(HTML.Attribute.ALIGN, "left");
          attr.addAttribute(CSS.Attribute.TEXT_ALIGN, "left");
        } else if (align == StyleConstants.ALIGN_CENTER) {
          attr.addAttribute(HTML.Attribute.ALIGN, "center");
          attr.addAttribute(CSS.Attribute.TEXT_ALIGN, "center");
        } else if (align == StyleConstants.ALIGN_RIGHT) {
          attr.addAttribute(HTML.Attribute.ALIGN, "right");
          attr.addAttribute(CSS.Attribute.TEXT_ALIGN, "right");
        } else if (align == StyleConstants.ALIGN_JUSTIFIED) {
          attr.addAttribute(HTML.Attribute.ALIGN, "justify");
          attr.addAttribute(CSS.Attribute.TEXT_ALIGN, "justify");
        }
        // The false argument merges these attributes into the paragraph's existing ones instead of
        // replacing them.
        setParagraphAttributes(editor, attr, false);
      }
    }

    private int alignment;
  }

  /**
   * Toggles subscript from the state at the caret: if the caret's input attributes are subscript,
   * the selection is set to non-subscript, and the other way round.
   */
  protected static class SubscriptAction extends StyledEditorKit.StyledTextAction {
    public SubscriptAction() {
      super("text-subscript");
    }

    public void actionPerformed(ActionEvent e) {
      JEditorPane editor = getEditor(e);
      MutableAttributeSet attr = getStyledEditorKit(editor).getInputAttributes();
      boolean subscript = StyleConstants.isSubscript(attr);

      // The new set holds only the subscript flag, so merging it leaves every other character
      // attribute, superscript included, as it was.
      attr = new SimpleAttributeSet();
      StyleConstants.setSubscript(attr, !subscript);
      setCharacterAttributes(editor, attr, false);
    }
  }

  /**
   * Mirrors SubscriptAction for the superscript flag.
   */
  protected static class SuperscriptAction extends StyledEditorKit.StyledTextAction {
    public SuperscriptAction() {
      super("text-superscript");
    }

    public void actionPerformed(ActionEvent e) {
      JEditorPane editor = getEditor(e);
      MutableAttributeSet attr = getStyledEditorKit(editor).getInputAttributes();
      boolean superscript = StyleConstants.isSuperscript(attr);

      attr = new SimpleAttributeSet();
      StyleConstants.setSuperscript(attr, !superscript);
      setCharacterAttributes(editor, attr, false);
    }
  }

  /**
   * Wraps the selected text in a vec element. The inherited insert logic adds the vec tag under
   * BODY using the html string built in actionPerformed.
   */
  protected static class InsertVectorAction extends HTMLEditorKit.InsertHTMLTextAction {
    /**
     * %1$s is filled with the selected text or a single space.
     */
    private final String format = "<vec >%1$s</vec>";

    public InsertVectorAction() {
      super("text-vector", "<vec> </vec>", HTML.Tag.BODY, MathHTMLDocument.vecTag);
    }

    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditor(ae);
      StyledEditorKit styledEditor = (StyledEditorKit) editor.getEditorKit();
      RichTextEditorHelper helper = RichTextEditorHelper.getHelper((RichTextPane) editor);
      int fontSize = helper.getCurrentFontSize();
      if (fontSize <= 0) {
        fontSize = StyleConstants.getFontSize(styledEditor.getInputAttributes());
      }

      // The selected text is placed inside the vec tag; with nothing selected it holds one space,
      // as the default "<vec> </vec>" does. replaceSelection(" ") then deletes the selection and
      // leaves one space for the inserted HTML to attach to.
      html = String.format(format, null != editor.getSelectedText() ? editor.getSelectedText() : " ");

      editor.replaceSelection(" ");

      // The inherited insert reads the html field set above, so that field must be assigned before
      // this call.
      super.actionPerformed(ae);
    }

    /**
     * Enabled whatever the state of the focused component.
     */
    public boolean isEnabled() {
      return true;
    }
  }

  /**
   * Inserts a formula element whose formula text arrives as the action command. If the selection
   * already contains a formula, it hands off to the merge action.
   */
  protected static class InsertFormulaAction extends HTMLEditorKit.InsertHTMLTextAction {
    /**
     * %1$s is the formula text, %2$d the point size and %3$s the default grotesque family name.
     * For "x+1" at size 12 this gives a formula tag with style font-size:12pt and formula="x+1".
     */
    private final String format = "<formula style=\"font-size:%2$dpt; font-family:'%3$s'\" formula=\"%1$s\">";
    /**
     * This parser is held by the static action, so one instance serves every pane.
     */
    private final ExpressionParser analyzer;

    public InsertFormulaAction() {
      super("insert-formula", "<formula formula=\"\">", HTML.Tag.BODY, MathHTMLDocument.formulaTag);
      analyzer = new ExpressionParser();
    }

    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditor(ae);
      StyledEditorKit styledEditor = (StyledEditorKit) editor.getEditorKit();
      RichTextEditorHelper helper = RichTextEditorHelper.getHelper((RichTextPane) editor);
      if (helper.isFormulaSelected()) {
        helper.invokeAction(MERGE_TEXT_AND_FORMULAE);

      } else {
        int fontSize = helper.getCurrentFontSize();
        // A mixed or unknown size comes back as 0, so the caret's input size is used instead.
        if (fontSize <= 0) {
          fontSize = StyleConstants.getFontSize(styledEditor.getInputAttributes());
        }

        String suggestedFormula = ae.getActionCommand();
        try {
          // The formula is parsed only to validate it. Any Throwable shows a localized error, logs
          // the text and returns before anything in the document changes.
          analyzer.parseCached(suggestedFormula);
          html = String.format(format, suggestedFormula, fontSize, FontsUtils.defaultGrotesqueName());

        } catch (Throwable e) {
          ErrorReporter.showError(BUNDLE.getString("insert-formula.invalid-formula"));
          log.error("Can't parse formula:" + suggestedFormula, e);
          return;
        }
        // The selection is replaced with one space first, so the selected text is removed before
        // the formula is inserted in its place.
        editor.replaceSelection(" ");
        super.actionPerformed(ae);
      }
    }

    public boolean isEnabled() {
      return true;
    }
  }

  /**
   * Joins the selected text and any selected formula elements into one formula string, asks for
   * confirmation, validates it and replaces the selection with a single formula element.
   */
  protected static class MergeTextAndFormulaeAction extends HTMLEditorKit.InsertHTMLTextAction {
    /**
     * Unlike the insert-formula format, this style sets only the font size, with no font family.
     */
    private final String format = "<formula style=\"font-size:%2$dpt\" formula=\"%1$s\">";

    public MergeTextAndFormulaeAction() {
      super("merge-text-and-formulae", "<formula formula=\"\">", HTML.Tag.BODY, MathHTMLDocument.formulaTag);
    }

    public void actionPerformed(ActionEvent ae) {
      JEditorPane editor = getEditor(ae);
      StyledEditorKit styledEditor = (StyledEditorKit) editor.getEditorKit();
      String suggestedFormula = getSuggestedFormula(ae);
      int askResult = ErrorReporter.askConfirm(editor, ResourceHelper.formatMessage("gui.text-editor-actions.merge-text-and-formulae", suggestedFormula));
      // A confirmation result of 1 returns without changing the document.
      if (1 == askResult) return;

      int fontSize = RichTextEditorHelper.getHelper((RichTextPane) editor).getCurrentFontSize();
      if (fontSize <= 0) {
        fontSize = StyleConstants.getFontSize(styledEditor.getInputAttributes());
      }
      // A formula that does not parse logs the error and beeps, and the selection is kept.
      try {
        new ExpressionParser().parseCached(suggestedFormula);
        html = String.format(format, suggestedFormula, fontSize);
      } catch (Throwable e) {
        log.error("Error in formula:" + suggestedFormula, e);
        UIManager.getLookAndFeel().provideErrorFeedback(editor);
        return;
      }
      editor.replaceSelection(" ");
      super.actionPerformed(ae);
    }

    /**
     * Builds the formula text in document order. A formula element contributes its formula
     * attribute and any other run contributes its text clipped to the selection. For text "a+",
     * then a formula "b^2", then text "c", the result is "a+b^2c".
     */
    private String getSuggestedFormula(ActionEvent e) {
      JEditorPane editor = getEditor(e);
      StyledDocument doc = getStyledDocument(editor);
      List elements = new ArrayList(8);
      Element last = null, curr;
      for (int idx = editor.getSelectionStart(); idx < editor.getSelectionEnd(); idx++) {
        curr = doc.getCharacterElement(idx);
        // Consecutive offsets in the same run return the same element, so each run is added once.
        if (last != curr) {
          elements.add(curr);
        }
        last = curr;
      }
      StringBuilder formula = new StringBuilder();
      for (Iterator it = elements.iterator(); it.hasNext();) {
        Element element = (Element) it.next();
        log.debug(element.getName());
        if (MathHTMLDocument.formulaTag.toString().equals(element.getName())) {
          formula.append(element.getAttributes().getAttribute("formula"));
        } else {
          // Clipping keeps the parts of a run that lie outside the selection out of the formula.
          int start = Math.max(element.getStartOffset(), editor.getSelectionStart());
          int end = Math.min(element.getEndOffset(), editor.getSelectionEnd());
          try {
            formula.append(doc.getText(start, end - start));
          } catch (BadLocationException e1) {
          }
        }
      }
      return formula.toString();
    }
  }

  /**
   * Reformats the selection in a math style: letter runs turn italic and digit runs turn
   * subscript, after bold, italic, underline and subscript are cleared.
   */
  protected static class BeautifyAction extends StyledEditorKit.StyledTextAction {
    private static final Pattern NUMBERS = Pattern.compile("\\d+");
    private static final Pattern LETTERS = Pattern.compile("\\p{L}+");
    /**
     * The default antiqua font at size 1.0, used here for its family name and as a size-matching
     * reference.
     */
    private static final Font REPLACE_FONT_WITH = FontsUtils.defaultAntiqua(Font.PLAIN, 1.0f);

    public BeautifyAction() {
      super("beautify");
    }

    public void actionPerformed(ActionEvent ev) {
      JEditorPane editor = getEditor(ev);
      if (editor instanceof RichTextPane) {
        RichTextEditorHelper helper = RichTextEditorHelper.getHelper((RichTextPane) editor);
        // A selection holding a formula is merged into one formula instead of being restyled.
        if (helper.isFormulaSelected()) {
          helper.invokeAction(MERGE_TEXT_AND_FORMULAE);
          return;
        }
      }
      StyledDocument doc = getStyledDocument(editor);
      String selectedText = editor.getSelectedText();
      formatSelection(editor.getSelectionStart(), selectedText, doc);
    }

    /**
     * Clearing runs first so the next pass starts from plain text. Offsets in selectedText map one
     * to one onto document offsets from startIndex.
     */
    private void formatSelection(int startIndex, String selectedText, StyledDocument doc) {
      clearStyles(startIndex, selectedText.length(), doc);
      makeSubscripts(startIndex, selectedText, doc);
    }

    private void changeFont(int index, int length, StyledDocument doc) {
      AttributeSet attributes = doc.getCharacterElement(index).getAttributes();
      int size = StyleConstants.getFontSize(attributes);
      String family = StyleConstants.getFontFamily(attributes);
      int fontSize = FontMetricsUtil.matchFontSize(family, size, REPLACE_FONT_WITH);
      SimpleAttributeSet newStyle = new SimpleAttributeSet();
      newStyle.addAttribute(StyleConstants.FontFamily, REPLACE_FONT_WITH.getName());
      newStyle.addAttribute(StyleConstants.FontSize, fontSize);
      newStyle.addAttribute(HtmlStyle.FONT_SIZE, fontSize + "pt");
      doc.setCharacterAttributes(index, length, newStyle, false);
    }

    private void poorMansChangeFont(int index, int length, StyledDocument doc) {
      AttributeSet attributes = doc.getCharacterElement(index).getAttributes();
      int size = StyleConstants.getFontSize(attributes);
      SimpleAttributeSet newStyle = new SimpleAttributeSet();
      newStyle.addAttribute(StyleConstants.FontFamily, REPLACE_FONT_WITH.getName());
      newStyle.addAttribute(StyleConstants.FontSize, size);
      doc.setCharacterAttributes(index, length, newStyle, false);
    }

    /**
     * Attributes are merged with false values instead of being removed, so the cleared state is
     * stored explicitly on each character.
     */
    private void clearStyles(int startIndex, int length, StyledDocument doc) {
      SimpleAttributeSet newatrs = new SimpleAttributeSet();
      newatrs.addAttribute(StyleConstants.Italic, false);
      newatrs.addAttribute(StyleConstants.Underline, false);
      newatrs.addAttribute(StyleConstants.Bold, false);
      newatrs.addAttribute(StyleConstants.Subscript, false);
      doc.setCharacterAttributes(startIndex, length, newatrs, false);
    }

    /**
     * For "x12y" starting at offset 10, "x" at 10 and "y" at 13 become italic, then "12" at 11 and
     * 12 becomes subscript and non-italic.
     */
    private void makeSubscripts(int startIndex, String selectedText, StyledDocument doc) {
      SimpleAttributeSet subscript = new SimpleAttributeSet();
      subscript.addAttribute(StyleConstants.Subscript, false);
      subscript.addAttribute(StyleConstants.Italic, true);
      Matcher itlMatcher = LETTERS.matcher(selectedText);
      while (itlMatcher.find()) {
        doc.setCharacterAttributes(startIndex + itlMatcher.start(), itlMatcher.end() - itlMatcher.start(), subscript, false);
      }
      // The same set is reused and flipped to subscript and non-italic for the digit pass. Letter
      // and digit runs never overlap, so the two passes touch different characters.
      subscript.addAttribute(StyleConstants.Italic, false);
      subscript.addAttribute(StyleConstants.Subscript, true);
      Matcher matcher = NUMBERS.matcher(selectedText);
      while (matcher.find()) {
        doc.setCharacterAttributes(startIndex + matcher.start(), matcher.end() - matcher.start(), subscript, false);
      }
    }

    /**
     * Any focused text component needs a non-empty selection. A RichTextPane also needs one family
     * and one positive size across the selection, the same summaries the font combos use.
     */
    public boolean isEnabled() {
      JTextComponent textComponent = getFocusedComponent();
      if (!(textComponent instanceof RichTextPane)) return null != textComponent && textComponent.getSelectionStart() != textComponent.getSelectionEnd();
      // Calling getHelper here can attach a pooled helper to the focused pane if it has none yet.
      RichTextEditorHelper helper = RichTextEditorHelper.getHelper((RichTextPane) textComponent);
      String fontFamily = helper.getCurrentFontFamily();
      int fontSize = helper.getCurrentFontSize();
      return textComponent.getSelectionStart() != textComponent.getSelectionEnd() && null != fontFamily && 0 < fontSize;
    }
  }

  protected static class InsertImageAction extends HTMLEditorKit.InsertHTMLTextAction {
    /**
     * %1$s is the image URL, taken from the action command.
     */
    private final String format = "<img src=\"%1$s\" border='0'>";

    public InsertImageAction() {
      super("insert-image", "<img src=\"\">", HTML.Tag.BODY, HTML.Tag.IMG);
    }

    public void actionPerformed(ActionEvent ae) {
      String fileUrl = ae.getActionCommand();
      html = String.format(format, fileUrl);
      // No replaceSelection call comes before this insert, unlike the vector, formula and
      // reference actions.
      super.actionPerformed(ae);
    }

    /**
     * Enabled only for a focused component that is both editable and enabled.
     */
    public boolean isEnabled() {
      JTextComponent fc = getFocusedComponent();
      return fc != null && fc.isEditable() && fc.isEnabled();
    }
  }

  protected static class InsertReferenceAction extends HTMLEditorKit.InsertHTMLTextAction {
    /**
     * %1$s is the referenced object's id, taken from the action command.
     */
    private final String format = "<object-ref ref-id=\"%1$s\">";

    public InsertReferenceAction() {
      super("insert-object-ref", "<object-ref ref-id=\"\">", HTML.Tag.BODY, MathHTMLDocument.objectRefTag);
    }

    public void actionPerformed(ActionEvent ae) {
      html = String.format(format, ae.getActionCommand());
      getEditor(ae).replaceSelection(" ");
      super.actionPerformed(ae);
    }

    public boolean isEnabled() {
      JTextComponent fc = getFocusedComponent();
      return fc != null && fc.isEditable() && fc.isEnabled();
    }
  }

  /**
   * Inserts the action command text in place of the selection and gives just the inserted
   * characters the default grotesque family.
   */
  protected static class InsertSymbolAction extends StyledEditorKit.StyledTextAction {
    public InsertSymbolAction() {
      super("insert-symbol");
    }

    public void actionPerformed(ActionEvent e) {
      String character = e.getActionCommand();
      JTextComponent textComponent = getTextComponent(e);
      StyledDocument doc = (StyledDocument) textComponent.getDocument();
      // The selection start is taken before the replacement, because after it that offset is where
      // the inserted text begins.
      int start = textComponent.getSelectionStart();
      textComponent.replaceSelection(character);
      SimpleAttributeSet attributes = new SimpleAttributeSet();
      StyleConstants.setFontFamily(attributes, FontsUtils.defaultGrotesqueName());
      // The length is the string's char count, so the family covers exactly the inserted text and
      // is merged over its other attributes.
      doc.setCharacterAttributes(start, character.length(), attributes, false);
      // Returns keyboard focus to the text component after the insert.
      textComponent.requestFocus();
    }

    public boolean isEnabled() {
      return true;
    }
  }

  /**
   * On a click, looks at the character element at the caret. If it has a formula attribute, a
   * preview dialog edits it, and pressing OK writes the new text back over that element's range.
   */
  private final MouseAdapter expressionEditListener = new MouseAdapter() {
    public void mouseClicked(MouseEvent e) {
      // Clicks are ignored while a formula dialog is already visible, so only one such dialog is
      // open at a time.
      if (formulaDialog != null && formulaDialog.isVisible()) return;
      final StyledDocument doc = (StyledDocument) editor.getDocument();
      final Element element = doc.getCharacterElement(editor.getCaretPosition());
      AttributeSet attributeSet = element.getAttributes();
      String formula = (String) attributeSet.getAttribute("formula");
      if (formula != null) {
        final FormulaPreviewDialog dlg = createFormulaDialog(formula);
        dlg.setAfterCloseTask(new DialogCloseListener() {
          public void closed(AbstractCallbackDialog dialog) {
            if (dlg.isOkPressed()) {
              String newFormula = dlg.getText();
              // The offsets are read when the dialog closes, not at click time, from the element
              // captured at the click.
              int offset = element.getStartOffset();
              int length = element.getEndOffset() - offset;
              SimpleAttributeSet attrs = new SimpleAttributeSet();
              attrs.addAttribute("formula", newFormula);
              // Only the formula attribute is merged. The element's other attributes are kept.
              doc.setCharacterAttributes(offset, length, attrs, false);
            }
          }
        });
        dlg.setVisible(true);
      }
    }
  };

  /**
   * True as soon as any character run in the selection is a formula element. An empty selection
   * gives false.
   */
  private boolean isFormulaSelected() {
    Element elem, last = null;
    StyledDocument doc = (StyledDocument) editor.getDocument();
    for (int idx = editor.getSelectionStart(); idx < editor.getSelectionEnd(); idx++) {
      elem = doc.getCharacterElement(idx);
      // The name is compared only when the run changes, because consecutive offsets return the
      // same element.
      if (last != elem && elem.getName().equals(MathHTMLDocument.formulaTag.toString())) return true;
      last = elem;
    }
    return false;
  }

  /**
   * Maps each pane to its helper with weak keys and weak values, so an entry goes away once either
   * side is no longer strongly reachable elsewhere.
   */
  private static final Map used = new ReferenceMap(ReferenceMap.WEAK, ReferenceMap.WEAK);
  /**
   * Soft references to every helper created. The size of this list is the number shown in the
   * "create helper" log message.
   */
  private static final List cache = new LinkedList();
  /**
   * Detached helpers held strongly and waiting to be reused by getHelper.
   */
  private static final List freeHelpers = new LinkedList();
  private RichTextPane editor;

  /**
   * The first call for pane A with an empty pool finds no mapping, frees nothing, creates helper
   * #1, attaches it to A and maps it. Later calls for A return that same helper until the mapping
   * is gone.
   */
  public static RichTextEditorHelper getHelper(RichTextPane editor) {
    RichTextEditorHelper helper = (RichTextEditorHelper) used.get(editor);
    if (null == helper) {
      purgeCache();
      // detachUnused runs only when the free list is empty, so a helper is never added to it
      // twice.
      if (freeHelpers.isEmpty()) detachUnused();
      if (!freeHelpers.isEmpty()) {
        helper = (RichTextEditorHelper) freeHelpers.remove(0);
        // A reused helper may have been left read-only or disabled by its previous pane, so both
        // flags are reset.
        helper.setEditable(true);
        helper.setEnabled(true);
        log.debug("reuse helper");
      } else {
        helper = new RichTextEditorHelper();
        cache.add(new SoftReference(helper));
        log.debug("create helper #" + cache.size());
      }
      EditorComponent adapter = new TextComponentAdapter(editor);
      // Attaching goes through a fresh adapter each time. The mapping is stored only after attach
      // has set the editor field.
      helper.attach(adapter);
      used.put(editor, helper);
    }
    return helper;
  }

  /**
   * Removes references whose helpers have been garbage collected.
   */
  private static void purgeCache() {
    for (Iterator it = cache.iterator(); it.hasNext();) {
      SoftReference ref = (SoftReference) it.next();
      if (ref.get() == null) it.remove();
    }
  }

  /**
   * Every cached helper no longer mapped to a pane is detached and added to the free list; helpers
   * whose panes are still mapped are kept.
   */
  private static void detachUnused() {
    for (Iterator it = cache.iterator(); it.hasNext();) {
      SoftReference ref = (SoftReference) it.next();
      final RichTextEditorHelper helper = (RichTextEditorHelper) ref.get();
      // A cleared reference is dropped here too, so this pass also prunes the cache.
      if (helper == null) {
        it.remove();
        continue;
      }
      if (!used.containsValue(helper)) {
        // detach removes the click listener, so the freed helper no longer reacts to its old pane.
        helper.detach();
        freeHelpers.add(helper);
        log.debug("helper free'd:" + helper);
      }
    }
    log.debug(freeHelpers.size() + " helpers become available so far");
  }
}
