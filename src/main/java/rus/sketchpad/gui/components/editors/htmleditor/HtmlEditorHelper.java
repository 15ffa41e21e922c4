/*
 * Editing helper for HTML-like text components that binds actions inserting markup such as b, i,
 * sub, p, font, img, formula and object-ref tags at the caret or around the selection. Helpers are
 * pooled in static state: used maps each target component to its helper, cache holds soft
 * references to every helper created, and freeHelpers holds detached helpers waiting for reuse.
 * getHelper returns the mapped helper or attaches a reused or new one. Reuse depends on
 * detachUnused, which frees helpers no longer mapped by any target.
 */
package rus.sketchpad.gui.components.editors.htmleditor;

import java.awt.event.ActionEvent;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.TextAction;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.components.editors.InlineEditor;
import rus.sketchpad.gui.components.editors.TextComponentAdapter;
import rus.sketchpad.gui.components.editors.TextEditorHelper;
import rus.sketchpad.gui.components.editors.UpdatableUi;
import rus.sketchpad.helpers.expressions.parser.ExpressionParser;
import rus.sketchpad.view.ErrorReporter;

public class HtmlEditorHelper extends TextEditorHelper implements InlineEditor {
  private static final Log log = LogFactory.getLog(HtmlEditorHelper.class);

  /**
   * These three actions are single shared instances put into every component's action map; the
   * others are created anew on each binding.
   */
  private static final Action fontFamilyAction = new FontFamilyAction("font-family");
  private static final Action fontSizeAction = new FontSizeAction("font-size");
  private static final InsertSymbolAction insertSymbolAction = new InsertSymbolAction();

  /**
   * Maps each target component to the helper attached to it; a helper counts as in use only while
   * some entry here holds it.
   */
  private static final Map used = new ReferenceMap(2, 2);
  /**
   * Soft references to every helper created, scanned for helpers to free; cleared references are
   * pruned lazily.
   */
  private static final List cache = new LinkedList();
  /**
   * Detached helpers ready for reuse; getHelper takes from the front.
   */
  private static final List freeHelpers = new LinkedList();

  /**
   * Private so that instances come only from getHelper, which registers each one in the pool.
   */
  private HtmlEditorHelper() {
  }

  @Override
  protected void bindAdditionalActions(JTextComponent c) {
    // Calls super first so the base bindings exist, then adds or replaces entries. The justify
    // actions all wrap in p and differ only in the align attribute; left-justify adds none.
    super.bindAdditionalActions(c);
    final ActionMap am = c.getActionMap();
    am.put("font-bold", new TagWrappingAction("font-bold", "b"));
    am.put("font-italic", new TagWrappingAction("font-italic", "i"));
    am.put("font-underline", new TagWrappingAction("font-underline", "u"));
    am.put("text-subscript", new TagWrappingAction("text-subscript", "sub"));
    am.put("text-superscript", new TagWrappingAction("text-superscript", "sup"));
    am.put("text-vector", new TagWrappingAction("text-vector", "vec"));
    am.put("left-justify", new TagWrappingAction("left-justify", "p"));
    am.put("center-justify", new TagWrappingAction("center-justify", "p", "align='center'"));
    am.put("right-justify", new TagWrappingAction("right-justify", "p", "align='right'"));
    am.put("align-justify", new TagWrappingAction("align-justify", "p", "align='justify'"));
    am.put("beautify", new FormatSegmentNameAction("beautify"));
    am.put(INSERT_OBJECT_REF, new InsertReferenceAction(INSERT_OBJECT_REF));
    am.put("insert-formula", new InsertFormulaAction("insert-formula"));
    am.put("insert-image", new InsertImageAction("insert-image"));
    am.put("foreground-color", new ForegroundAction("foreground-color"));

    am.put("font-family", fontFamilyAction);
    am.put("font-size", fontSizeAction);
    am.put("insert-symbol", insertSymbolAction);
  }

  @Override
  protected UpdatableUi createCommand(String command) {
    // For font family and size, the refresh clears the combo selection to empty rather than
    // showing the caret's font; any other command falls through to the base class.
    if (command.equals("font-family")) {
      return new UpdatableUi() {
        public void updateUI() {
          cmbFontFamilies.setSelectedFamily("");
        }
      };
    } else if (command.equals("font-size")) {
      return new UpdatableUi() {
        public void updateUI() {
          cmbFontSizes.setSelectedItem("");
        }
      };
    }
    return super.createCommand(command);
  }


  public static HtmlEditorHelper getHelper(JTextComponent target) {

    // A target already mapped gets the same helper back without touching the pool.
    HtmlEditorHelper instance = (HtmlEditorHelper) used.get(target);

    if (null == instance) {
      // Prunes cleared references first, and scans for unmapped helpers only when no free one is
      // waiting.
      purgeCache();

      if (freeHelpers.isEmpty()) {
        detachUnused();
      }

      if (!freeHelpers.isEmpty())  {
        instance = (HtmlEditorHelper) freeHelpers.remove(0);
        // A reused helper was detached earlier, so it is made editable and enabled again before
        // being attached to the new target.
        instance.setEditable(true);
        instance.setEnabled(true);
        log.debug("reuse helper");
      } else {
        instance = new HtmlEditorHelper();
        // New helpers go into cache so a later detachUnused can find them; the logged count is the
        // cache size after pruning.
        cache.add(new SoftReference(instance));
        log.debug("create helper #"+cache.size());
      }
      // Both paths attach the helper before the target is recorded in used.
      instance.attach(new TextComponentAdapter(target));
      used.put(target, instance);
    }
    return instance;
  }

  private static void purgeCache() {
    final Iterator i = cache.iterator();
    while (i.hasNext()) {
      final SoftReference ref = (SoftReference) i.next();
      if (ref.get() == null) {
        i.remove();
      }
    }
  }

  /**
   * Every live cached helper that no longer appears in used is detached and marked free. Helpers
   * whose components are still mapped are kept. Cleared soft references are dropped along the way.
   */
  private static void detachUnused() {
    final Iterator i = cache.iterator();
    while (i.hasNext()) {
      final HtmlEditorHelper helper =
              (HtmlEditorHelper) ((SoftReference) i.next()).get();
      if (helper == null) {
        i.remove();
      } else {
        // A helper is freed only once no target maps to it any more.
        if (!used.containsValue(helper)) {
          helper.detach();
          freeHelpers.add(helper);
          log.debug("helper free'd:"+helper);
        }
      }
    }
    log.debug(freeHelpers.size() + " helpers become available so far");
  }


  protected static class InsertSymbolAction extends TextAction {
    public InsertSymbolAction() {
      super("insert-symbol");
    }

    /**
     * The action command carries the symbol, inserted in a font tag naming the default grotesque
     * font and replacing any selection. isEnabled always returns true, unlike the other insert
     * actions.
     */
    public void actionPerformed(ActionEvent e) {
      String symbol = e.getActionCommand();
      getTextComponent(e).replaceSelection(
              String.format("<font face=\"%1$s\">%2$s</font>", FontsUtils.defaultGrotesqueName(), symbol)
      );
    }

    @Override
    public boolean isEnabled() {
      return true;
    }
  }


  protected static class FontSizeAction extends TagWrappingAction {
    public FontSizeAction(String name) {
      super(name, "font");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The command string becomes the size value, so command 14 wraps the selection in <font
      // size='14'>; the tag and attribute are passed to wrap directly instead of coming from the
      // fields.
      String size = e.getActionCommand();
      wrap(e, "font", "size='" + size + "'");
    }

    @Override
    public boolean isEnabled() {
      // Enabled only while a text component has focus and is both editable and enabled; the insert
      // and colour actions below use the same check.
      final JTextComponent component = getFocusedComponent();
      return  null != component &&
              component.isEditable() &&
              component.isEnabled();
    }
  }

  protected static class FontFamilyAction extends TagWrappingAction {
    public FontFamilyAction(String name) {
      super(name, "font");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Works as the size action does but builds a family attribute, so command serif gives <font
      // family='serif'>.
      String family = e.getActionCommand();
      wrap(e, "font", "family='" + family + "'");
    }

    @Override
    public boolean isEnabled() {
      final JTextComponent component = getFocusedComponent();
      return  null != component &&
              component.isEditable() &&
              component.isEnabled();
    }
  }






  protected static class ForegroundAction extends TagWrappingAction {

    public ForegroundAction(String name) {
      super(name, "font");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The command carries the colour value; command red gives <font color='red'>.
      final String value = e.getActionCommand();
      wrap(e, "font", "color='"+value+"'");
    }

    @Override
    public boolean isEnabled() {
      final JTextComponent component = getFocusedComponent();
      return  null != component &&
              component.isEditable() &&
              component.isEnabled();
    }
  }



  protected static class InsertImageAction extends TextAction {
    /**
     * The command string is used as the image source: command abc inserts <img src="abc"
     * border='0'> over the selection.
     */
    private final String format = "<img src=\"%1$s\" border='0'>";

    public InsertImageAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent e) {
      final JTextComponent target = getTextComponent(e);
      final String resolverId = e.getActionCommand();
      target.replaceSelection(String.format(format, resolverId));
    }

    @Override
    public boolean isEnabled() {
      final JTextComponent component = getFocusedComponent();
      return  null != component &&
              component.isEditable() &&
              component.isEnabled();
    }
  }


  protected static class InsertFormulaAction extends TextAction {
    private final String format = "<formula formula=\"%1$s\">";
    /**
     * One parser per action instance; parseCached only checks the source before anything is
     * inserted.
     */
    private final ExpressionParser analyzer = new ExpressionParser();

    public InsertFormulaAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent e) {
      final JTextComponent target = getTextComponent(e);
      final String formulaSrc = e.getActionCommand();
      // Any throwable from parsing rejects the source: an error is shown and nothing is inserted.
      // An accepted source goes into the formula attribute as given.
      try {
        analyzer.parseCached(formulaSrc);
        target.replaceSelection(String.format(format, formulaSrc));
      } catch (Throwable th) {
        ErrorReporter.showError(BUNDLE.getString("insert-formula.invalid-formula"));
        log.error("Can't parse formula:"+formulaSrc, th);
      }
    }

    @Override
    public boolean isEnabled() {
      final JTextComponent component = getFocusedComponent();
      return  null != component &&
              component.isEditable() &&
              component.isEnabled();
    }
  }


  protected static class InsertReferenceAction extends TextAction {
    /**
     * The command string becomes the ref-id, giving an empty object-ref element that replaces the
     * selection.
     */
    private final String format = "<object-ref ref-id=\"%1$s\"></object-ref>";

    public InsertReferenceAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent e) {
      final JTextComponent target = getTextComponent(e);

      String value = e.getActionCommand();
      target.replaceSelection(String.format(format, value));
    }

    @Override
    public boolean isEnabled() {
      final JTextComponent component = getFocusedComponent();
      return  null != component &&
              component.isEditable() &&
              component.isEnabled();
    }
  }

  protected static class FormatSegmentNameAction extends TextAction {
    /**
     * Group 1 is a run of letters, group 2 the digits right after it, possibly none.
     */
    private static final Pattern INDEXES = Pattern.compile("(\\p{L}+)(\\d*)");
    public FormatSegmentNameAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent e) {
      try {
        JTextComponent target = getTextComponent(e);
        AbstractDocument doc = (AbstractDocument) target.getDocument();

        String selectedText = target.getSelectedText();
        // Without a selection nothing is replaced, but focus still returns to an editable, enabled
        // target.
        if (selectedText != null && target.isEditable() && target.isEnabled()) {
          int selStart = target.getSelectionStart();
          int selEnd = target.getSelectionEnd();

          String formatted = formatSelection(selectedText);
          // Replaces the selection in one call, then puts the caret right after the formatted
          // text.
          doc.replace(selStart, selEnd - selStart, formatted, null);
          target.setCaretPosition(selStart + formatted.length());
        }

        if (target.isEditable() && target.isEnabled()) {
          target.requestFocusInWindow();
        }

      } catch (BadLocationException e1) {
        log.error("If you can see this and your editor fails, blame Marek for this fault.", e1);

      }
    }


    /**
     * Each letters-then-digits run becomes italic letters followed by subscript digits, and text
     * between matches is copied as is: selection x12 y gives <i>x</i><sub>12</sub>
     * <i>y</i><sub></sub>, with an empty sub for a run without digits.
     */
    private String formatSelection(String selectedText) {
      final StringBuffer sb = new StringBuffer();
      Matcher matcher = INDEXES.matcher(selectedText);
      while (matcher.find()) {
        matcher.appendReplacement(sb, "<i>"+matcher.group(1)+"</i><sub>"+matcher.group(2)+"</sub>");
      }
      matcher.appendTail(sb);
      return sb.toString();
    }

    @Override
    public boolean isEnabled() {
      final JTextComponent component = getFocusedComponent();
      // This check ignores editable and enabled state and needs only a focused component with a
      // non-empty selection.
      return null != component && (component.getSelectionStart() != component.getSelectionEnd());
    }
  }


  protected static class TagWrappingAction extends TextAction {

    /**
     * Tag name and optional attribute text; null attributes give a bare tag.
     */
    protected final String tag;
    protected final String attributes;

    public TagWrappingAction(String name, String tag) {
      super(name);
      this.tag = tag;
      this.attributes = null;
    }

    public TagWrappingAction(String name, String tag, String attributes) {
      super(name);
      this.tag = tag;
      this.attributes = attributes;
    }

    public void actionPerformed(ActionEvent e) {
      // Uses the fields; subclasses call wrap with an attribute built from the action command
      // instead.
      wrap(e, tag, attributes);
    }

    protected void wrap(ActionEvent event, String tag, String attributes) {
      try {
        JTextComponent target = getTextComponent(event);
        Document doc = target.getDocument();

        String selectedText = target.getSelectedText();

        // no selection, insert plain tag and spot cursor inside
        if (selectedText == null) {
          int caret = target.getCaretPosition();
          int length = doc.getLength();
          if (attributes == null) {
            doc.insertString(caret, "<" + tag + "></" + tag + ">", null);
          } else {
            doc.insertString(caret, "<" + tag + " " + attributes + "></" + tag + ">", null);
          }
          // After inserting an empty tag pair, the caret plus the growth of the document is the end
          // of the insertion. Stepping back over the closing tag, which is "</" + tag + ">" and so
          // 3 + tag length characters, leaves the caret between the tags. For tag "b" the caret
          // lands 4 characters before the end.
          target.setCaretPosition(caret + doc.getLength() - length - 3 - tag.length());
        } else {
          int selStart = target.getSelectionStart();
          // The end is kept as a Position so it shifts when the opening tag goes in before it:
          // with selection 3 to 7 and tag b, the closing tag is inserted at 10. The caret is then
          // set from the same tracked position.
          Position endPos = doc.createPosition(target.getSelectionEnd());

          // wrap the selection with opening and closing tags
          if (attributes == null) {
            doc.insertString(selStart, "<" + tag + ">", null);
          } else {
            doc.insertString(selStart, "<" + tag + " " + attributes + ">", null);
          }
          doc.insertString(endPos.getOffset(), "</" + tag + ">", null);
          target.setCaretPosition(endPos.getOffset());
        }

        // Focus is returned to the target only if it is editable and enabled.
        if (target.isEditable() && target.isEnabled()) {
          target.requestFocusInWindow();
        }

      } catch (BadLocationException e1) {
        // A bad offset is only logged, so if the opening tag went in before the failure, it stays
        // in the document.
        log.error("If you can see this and your editor fails, blame Marek for this fault.", e1);
      }
    }
  }
}
