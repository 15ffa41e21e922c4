/*
 * Renders a referenced object inline in a Swing text document by embedding a private, non-editable
 * editor pane and handing layout and painting to that editor's root content view. The reference id
 * and styles are read from the element's attributes when the view gets a parent or its attributes
 * change. updateContent then rebuilds the editor's markup whenever the generated text differs from
 * the last one or contentDirty is set. Dependency tracking ties this view to the document's
 * context object and to the referenced object, so PRESENTATION invalidations trigger a rebuild.
 * Spans and alignment are taken from contentView, with fixed fallbacks while it is null.
 */
package app.view;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import rus.sketchpad.gui.components.JEditorPaneEx;
import rus.sketchpad.gui.components.helpers.StaticCaret;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackerImpl;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.view.ObjectFormatters;
import app.colors.HtmlText;

public class FormulaView extends View implements ChangeListener, DependencyTrackable {

  private static final Log log = LogFactory.getLog(FormulaView.class);

  private NamesResolver namesResolver;
  private ObjectFormatter formatter;
  private String refId;
  private boolean flowStyle = true;
  /**
   * Starts true so the first refreshStyles reads attributes; it is cleared only after all three
   * reads in refreshStyles succeed.
   */
  private transient boolean stylesDirty = true;
  /**
   * Forces updateContent to rebuild even when the generated markup string equals lastContent, for
   * example when the referenced value changes but its id does not.
   */
  private transient boolean contentDirty = false;
  /**
   * Built once per view and never added to a component tree here, so its size is set by hand to
   * let its UI root view lay out.
   */
  private final JEditorPaneEx editor = new JEditorPaneEx();
  private View contentView;
  private transient Container container;
  private transient String lastContent;
  private transient StyleSheet.BoxPainter boxPainter;
  private transient AttributeSet viewAttributes;
  private transient Color foreground;
  private transient Font font;
  private transient boolean underline;
  private transient boolean italic;
  private transient boolean bold;
  private transient boolean subscript;
  private transient boolean superscript;
  private ICanvasObject canvasObject;
  private final DependencyTracker dependencyTracker;
  int counter;

  public FormulaView(Element elem) {
    super(elem);
    editor.setEditable(false);
    editor.setEnabled(true);
    editor.setCaret(new StaticCaret());
    dependencyTracker = new DependencyTrackerImpl(this);
    counter = 0;
  }

  /**
   * The editor's editability follows the host text component; outside one it gets a DefaultCaret
   * and stays read-only. Styles are forced to reload before the content update because
   * updateContent uses the font, foreground and namesResolver that refreshStyles sets.
   */
  public void setParent(View parent) {
    debug("setParent-1");
    super.setParent(parent);
    container = parent != null ? getContainer() : null;
    if (container instanceof JTextComponent) {
      JTextComponent textComponent = (JTextComponent) container;
      editor.setEditable(textComponent.isEditable());
      editor.setCaret(new StaticCaret());
    } else {
      editor.setEditable(false);
      editor.setCaret(new DefaultCaret());
    }
    stylesDirty = true;
    refreshStyles();
    updateContent();
    debug("setParent-2");
  }

  /**
   * The order matters: readRefAttributes sets refId and namesResolver, and trackCanvasObject then
   * reads both.
   */
  private void refreshStyles() {
    debug("refStyles-1");
    if (stylesDirty) {
      Document document = getDocument();
      readRefAttributes(document);
      trackCanvasObject(document);
      readStyles(document);
      debug("refStyles-2");
      stylesDirty = false;
    }
  }

  /**
   * The ref-id attribute wins; without it the element's own text becomes the id. flow-style is
   * true unless the attribute equals "false" in any case, so a missing attribute gives true. A
   * formatter from an earlier call is kept when the document supplies none.
   */
  private void readRefAttributes(Document doc) {
    AttributeSet set = getAttributes();
    String name = (String) set.getAttribute("ref-id");
    flowStyle = !"false".equalsIgnoreCase((String) set.getAttribute("flow-style"));
    if (name != null) {
      refId = name;
    } else {
      try {
        refId = doc.getText(getStartOffset(), getEndOffset() - getStartOffset());
      } catch (BadLocationException e) {}
    }
    editor.setName("objectRef[" + refId + "]");
    if (null == refId) {
      throw new IllegalStateException("Attribute ref-id is not found");
    }
    namesResolver = ObjectFormatters.getNamesResolver(doc);
    ObjectFormatter formatter1 = ObjectFormatters.getFormatter(doc);
    if (formatter1 != null) {
      formatter = formatter1;
    }
    namesResolver.resolve(refId, formatter);
  }

  /**
   * Runs its linking only once, because canvasObject is cached. This keeps repeated style
   * refreshes from adding the same dependencies again. The referenced object is looked up by uid
   * on the owner's sheet only when the resolver knows refId.
   */
  private void trackCanvasObject(Document doc) {
    if (null != canvasObject) {
      return;
    }
    canvasObject = (ICanvasObject) doc.getProperty("in context of component object");
    if (canvasObject != null) {
      dependencyTracker.addDependency(DependencyType.PRESENTATION, canvasObject.getDependencyTracker());
      if (namesResolver.hasName(refId)) {
        ICanvasObject objectByUid = canvasObject.getOwner().getSheet().getObjectByUid(refId);
        if (null != objectByUid) {
          objectByUid.getDependencyTracker().addDependency(DependencyType.PRESENTATION, dependencyTracker);
        }
      }
    }
  }

  /**
   * Reads font, colors and text decorations from the document's attributes and applies them to the editor.
   */

  private void readStyles(Document document) {
    // Non-styled documents leave font, colors and flags at their previous values, which are null
    // and false at first.
    if (!(document instanceof StyledDocument)) {
      return;
    }
    // For HTML the CSS-derived view attributes and a box painter for backgrounds and borders are
    // used; otherwise the element's raw attributes are used and nothing is box-painted.
    if (document instanceof HTMLDocument) {
      StyleSheet styleSheet = ((HTMLDocument) document).getStyleSheet();
      viewAttributes = styleSheet.getViewAttributes(this);
      boxPainter = styleSheet.getBoxPainter(viewAttributes);
    } else {
      viewAttributes = getAttributes();
      boxPainter = null;
    }
    StyledDocument styledDoc = (StyledDocument) document;
    font = styledDoc.getFont(viewAttributes);
    editor.setFont(font);
    // String.valueOf turns a missing CSS attribute into "null", which contains none of the
    // searched substrings, so the StyleConstants check decides alone.
    underline = String.valueOf(viewAttributes.getAttribute(CSS.Attribute.TEXT_DECORATION)).indexOf("underline") >= 0
        || StyleConstants.isUnderline(viewAttributes);
    italic = StyleConstants.isItalic(viewAttributes);
    bold = StyleConstants.isBold(viewAttributes);
    // Substring matching means "super" counts as superscript because it contains "sup".
    String verticalAlignValue = String.valueOf(viewAttributes.getAttribute(CSS.Attribute.VERTICAL_ALIGN));
    superscript = verticalAlignValue.indexOf("sup") >= 0 || StyleConstants.isSuperscript(viewAttributes);
    subscript = verticalAlignValue.indexOf("sub") >= 0 || StyleConstants.isSubscript(viewAttributes);
    foreground = styledDoc.getForeground(viewAttributes);
    // Falls back to the host container's foreground when the document gives no color.
    if (foreground == null) {
      foreground = getContainer().getForeground();
    }
    if (foreground != null) {
      editor.setForeground(foreground);
    }
    JEditorPaneEx.updateFontAndColors(editor);
  }

  /**
   * Known names become an HTML body with a formula element carrying the CSS style and refId.
   * Unknown names show refId as plain text.
   */
  private void updateContent() {
    debug("content-1");
    String content;
    if (null != namesResolver && namesResolver.hasName(refId)) {
      String style = HtmlText.cssStyle(font, foreground);
      content = String.format("<html><body><formula style=\"%s\" formula=\"%s\"></body></html>", style, refId);
    } else {
      content = refId;
    }
    boolean contentModified = !IoUtils.nullSafeEquals(content, lastContent) || contentDirty;
    if (contentModified) {
      // Copies the host document's dirty-refs property into the editor's document before setText,
      // so rendering inside the editor sees it.
      editor.getDocument().putProperty("dirty-refs", getDocument().getProperty("dirty-refs"));
      if (contentModified) {
        ObjectFormatters.setNamesResolver(editor, namesResolver);
        // Views that read this property, as FontFallbackView.getBreakWeight does, return
        // BadBreakWeight and keep the formula on one line.
        editor.getDocument().putProperty("no-break", "true");
        editor.setText(content);
        DefaultStyledDocument document = (DefaultStyledDocument) editor.getDocument();
        // Decorations are merged over the whole text (replace is false) only when at least one is
        // set.
        if (underline || italic || bold) {
          SimpleAttributeSet attrs = new SimpleAttributeSet();
          StyleConstants.setUnderline(attrs, underline);
          StyleConstants.setItalic(attrs, italic);
          StyleConstants.setBold(attrs, bold);
          document.setCharacterAttributes(0, document.getLength(), attrs, false);
        }
      }
      // Shrinking to zero before asking for the preferred size lets the measurement ignore the old
      // size. The extra pixel on each axis matches the +1 in getPreferredSpan.
      editor.invalidate();
      editor.setLocation(0, 0);
      editor.setSize(0, 0);
      Dimension dim = editor.getPreferredSize();
      dim.width++;
      dim.height++;
      editor.setSize(dim);
      // The parent is told both axes changed so the host re-lays out around the new formula size.
      contentView = buildContentView();
      lastContent = content;
      View parent = getParent();
      if (parent != null) {
        parent.preferenceChanged(this, true, true);
      }
      contentDirty = false;
      debug("content-2");
    }
  }

  /**
   * Returns the editor's content view, skipping a trailing empty paragraph.
   */
  private View buildContentView() {
    // Example: a root with two children whose second is a paragraph spanning at most one
    // character, just the trailing newline, yields the first child, so that paragraph adds no
    // height.
    View rootView = ObjectFormatters.getContentView(editor.getUI().getRootView(editor));
    if (rootView.getViewCount() == 2) {
      View pView = rootView.getView(1);
      if (pView instanceof ParagraphView && pView.getEndOffset() - pView.getStartOffset() <= 1) {
        return rootView.getView(0);
      }
    }
    return rootView;
  }

  /**
   * On Y, a subscript maps content alignment a to (1 - a) / 2, so a = 0.8 gives 0.1, and a
   * superscript always gives 1. Without content, X is 0 and Y is 0.5.
   */
  public float getAlignment(int axis) {
    if (contentView != null) {
      debug("getAlignment-1");
      float alignment = contentView.getAlignment(axis);
      debug("getAlignment-2");
      if (axis == View.Y_AXIS) {
        if (subscript) {
          return (1 - alignment) / 2f;
        } else if (superscript) {
          return 1;
        } else {
          return alignment;
        }
      } else {
        return alignment;
      }
    } else {
      return axis == View.X_AXIS ? 0 : 0.5f;
    }
  }

  /**
   * The box painter draws first as background, then content may be rebuilt and highlights are
   * painted beneath it. The allocation is widened to at least the preferred width plus one, and
   * its height is forced to the preferred height.
   */
  public void paint(Graphics g, Shape allocation) {
    debug("paint-0");
    Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();
    if (boxPainter != null) {
      boxPainter.paint(g, alloc.x, alloc.y, alloc.width, alloc.height, this);
    }
    debug("paint-1");
    updateContent();
    debug("paint-2");
    if (contentView != null) {
      contentView.setSize((float) alloc.getWidth(), (float) alloc.getHeight());
      debug("paint-3");
      Container container = getContainer();
      if (container instanceof JTextComponent) {
        JTextComponent c = (JTextComponent) container;
        Highlighter h = c.getHighlighter();
        if (h instanceof LayeredHighlighter) {
          ((LayeredHighlighter) h).paintLayeredHighlights(g, getStartOffset(), getEndOffset(), allocation, c, this);
        }
      }
      alloc.width = Math.max((int) getPreferredSpan(View.X_AXIS) + 1, alloc.width);
      alloc.height = (int) getPreferredSpan(View.Y_AXIS);

      // Rebuilt just before painting so the view matches the editor's current layout after the
      // content update above.
      contentView = buildContentView();
      contentView.paint(g, alloc);
      debug("paint-4");
    }
  }

  private void debug(String m) {
  }

  public float getMinimumSpan(int axis) {
    if (axis != X_AXIS && axis != Y_AXIS) {
      throw new IllegalArgumentException("Invalid axis: " + axis);
    }
    if (contentView != null) {
      return contentView.getMinimumSpan(axis);
    }
    return 0;
  }

  /**
   * Adds one to the content span to match the pixel added to the editor size. getMaximumSpan
   * returns this too, so the view does not stretch.
   */
  public float getPreferredSpan(int axis) {
    if (axis != X_AXIS && axis != Y_AXIS) {
      throw new IllegalArgumentException("Invalid axis: " + axis);
    }
    if (contentView != null) {
      return contentView.getPreferredSpan(axis) + 1;
    }
    return 0;
  }

  public float getMaximumSpan(int axis) {
    return getPreferredSpan(axis);
  }

  /**
   * The editor is resized along with the view and contentView is rebuilt, because the editor's
   * layout depends on its size.
   */
  public void setSize(float width, float height) {
    debug("setSize-0");
    super.setSize(width, height);
    if (editor != null) {
      debug("setSize-1");
      editor.setSize((int) width, (int) height);
      contentView = buildContentView();
      debug("setSize-2");
    }
  }

  /**
   * Only styles are reloaded here; the changed font or color reaches the markup at the next
   * updateContent, such as the one in paint, because the CSS style is part of the compared string.
   */
  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
    super.changedUpdate(e, a, f);
    stylesDirty = true;
    refreshStyles();
  }

  /**
   * Treats the view as one atomic unit. With x = 10 and width 40, a click at 29 is left of 30 and
   * maps to the start offset with backward bias; a click at 30 or later maps to the end offset.
   */
  public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
    Rectangle alloc = (Rectangle) a;
    if (x < alloc.x + alloc.width / 2) {
      bias[0] = Position.Bias.Backward;
      return getStartOffset();
    }
    bias[0] = Position.Bias.Forward;
    return getEndOffset();
  }

  /**
   * The result is a zero-width rectangle at the left edge for every position before the end, and
   * at the right edge for the end offset itself.
   */
  public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
    int p0 = getStartOffset();
    int p1 = getEndOffset();
    if (pos >= p0 && pos <= p1) {
      Rectangle r = a.getBounds();
      if (pos == p1) {
        r.x += r.width;
      }
      r.width = 0;
      return r;
    }
    throw new BadLocationException(pos + " not in range " + p0 + "," + p1, pos);
  }

  public void detach() {
  }

  /**
   * Only sets the flag; the rebuild happens at the next updateContent, from paint or
   * hierarchyInvalidated.
   */
  public void markContentDirty() {
    contentDirty = true;
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    markContentDirty();
  }

  @Override
  public void hierarchyInvalidated(DependencyType type, DependencyTracker source, Object arg) {
    if (type == DependencyType.PRESENTATION) {
      markContentDirty();
      updateContent();
    }
  }

  @Override
  public DependencyTracker getDependencyTracker() {
    return dependencyTracker;
  }
}
