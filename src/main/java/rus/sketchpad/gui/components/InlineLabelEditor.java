/*
 * Opens an in-place editor over a label on the canvas by passing a LabelEditorHandler to
 * AbstractTextInlineEditor.create as style, border and callback at once. The handler places the
 * editor at the top-left of the label's screen bounds. It sizes the editor from the editor's
 * preferred size, never below a minimal size. When the created component is a RawTextPane, hooks
 * keep the first top-level math-mode block selected. If an edit leaves no such block, they insert
 * a math placeholder and move the cursor into it. Submit and reset are forwarded to the outer
 * callback, after which the document listeners are detached.
 */
package rus.sketchpad.gui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

import editing.EditorBorder;
import editing.EditorStyle;
import editing.LocationListener;
import filter.NoneFilter;
import labels.Label;
import app.textnav.TextStructures;
import richtext.NamesResolver;
import richtext.RichText;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.editors.AbstractTextInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.components.editors.richeditor.RichTextPane;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.gui.text.ui.editorActions.TeXAction;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.LabelStyle;
import tex.EditorBox;
import tex.Element2;
import tex.Visitor;

/**
 * Label editor with many features
 */
public class InlineLabelEditor {
  /**
   * Used both as the shadow offset of the border and as each of the four margin insets.
   */
  private static final int SHADOW_SHIFT = 3;
  /**
   * The shadow and border colors share the base color, with alpha 150 and 230 out of 255.
   */
  public static final Color SHADOW_COLOR = RenderUtils.withAlpha(RenderUtils.BASE_COLOR, 150);
  public static final Color BORDER_COLOR = RenderUtils.withAlpha(RenderUtils.BASE_COLOR, 230);

  private final AbstractTextInlineEditor editor;

  public static InlineLabelEditor create(final ILabelObject labelTarget, final ViewCanvas target,
                                         final IApplicationGlobal viewSettings, final ISheet sheet,
                                         final InlineEditorCallback callback, boolean autoBeautify) {
    return new InlineLabelEditor(labelTarget, target, viewSettings, sheet, callback, autoBeautify);
  }

  private InlineLabelEditor(
      final ILabelObject labelTarget, final ViewCanvas target, final IApplicationGlobal viewSettings,
      final ISheet sheet, final InlineEditorCallback callback, boolean autoBeautify) {
    // The handler is built first because it fills three roles; its getPreferredSize copes with
    // editor still being null while create runs.
    final LabelEditorHandler handler = new LabelEditorHandler(
        labelTarget, target, new ObjectReferences(sheet, false), callback, autoBeautify);
    editor = AbstractTextInlineEditor.create(handler, handler, NoneFilter.NONE,
                                             labelTarget.getLabelText(),
                                             false, false, target, viewSettings, sheet, handler);
  }

  public void commit() {
    editor.commitAndHide();
  }
  public void hideInlineEditor(boolean commit) {
    editor.hideInlineEditor(commit);
  }
  /**
   * Reports the wrapped editor's locked state.
   */
  public boolean isDialogOpened() {
    return editor.isLocked();
  }

  private class LabelEditorHandler implements EditorStyle, EditorBorder, InlineEditorCallback {
    private final ILabelObject label;
    private final InlineEditorCallback callback;
    private final Point origin;
    private final LabelStyle style;

    // measurements pane for computations
    private final JEditorPaneEx measurementsPane = new JEditorPaneEx();

    /**
     * Starts as a no-op until attachToEditor supplies the real listener, so early document changes
     * are harmless.
     */
    private LocationListener locationListener;

    /**
     * Stays 10x10 until a RawTextPane is created; after that it becomes the pane's initial
     * preferred size.
     */
    private Dimension minimalSize = new Dimension(10, 10);
    private DocumentListener docListener;

    private RichTextPane richTextEditor;
    private RawTextPane texEditor;
    /**
     * Each change to the TeX document notifies the location listener, so the editor can reposition
     * or resize.
     */
    private ChangeListener docListenerTex = new ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent e) {
        locationListener.locationChanged();
      }
    };
    /**
     * Runs after each document change. It does nothing when the caret is inside a structure, or
     * when a top-level math block exists (which then gets selected). Otherwise it inserts a
     * math-mode placeholder with a fresh id and moves the caret into it.
     */
    private ChangeListener postEditHook = new ChangeListener() {
      public void stateChanged(final ChangeEvent e) {
        EditorBox container = (EditorBox) texEditor.getEditor().getAssociatedCursor();
        if (TextStructures.isInsideStructure(container.getCaretPosition().node))
          return;
        if (selectToplevelMM()) return;

        try {
          String placeholderId = TeXAction.nextPlaceholderId();
          container.insertText("$\\placeholder{" + placeholderId + "}$");
          TeXAction.moveCursorIntoPlaceholder(
              container, (Element2) texEditor.getDocument().getRootElement(), placeholderId);
        } catch (Exception ex) {
          // Any failure during insertion or cursor placement is rethrown unchecked.
          throw new RuntimeException("Failed to parse chunk of TeX source that is known to be valid.");
        }
      }
    };

    private final boolean autoBeautify;

    public LabelEditorHandler(ILabelObject label, ViewCanvas target, final NamesResolver namesResolver,
                              InlineEditorCallback callback, boolean autoBeautify) {
      this.label = label;
      this.callback = callback;
      this.style = (LabelStyle) label.getStyle();
      // The origin is final and is taken once from the label's screen bounds at construction time.
      this.origin = getOrigin(target);

      locationListener = new LocationListener() {
        public void locationChanged() {
        }
      };
      // Configures the measurement pane with formatters resolving names through the sheet's
      // references, a no-break document property, the label text, the style font and a 5-pixel
      // empty border.
      ObjectFormatters.install(measurementsPane, namesResolver);
      measurementsPane.getDocument().putProperty("no-break", "true");
      measurementsPane.setText(label.getLabelText().getText());
      measurementsPane.setFont(getFont());
      measurementsPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      this.autoBeautify = autoBeautify;
    }

    private Point getOrigin(ViewCanvas canvas) {
      Rectangle2D rect2d = Label.getScreenLabelBounds(label);
      // getBounds rounds outward to the smallest enclosing integer rectangle, so the origin is the
      // floor of the fractional corner.
      Rectangle rect = rect2d.getBounds();
      return new Point(rect.x, rect.y);
    }

    public void attachToEditor(LocationListener locationListener) {
      this.locationListener = locationListener;
    }

    public Rectangle2D getBounds() {
      Dimension preferredSize = getPreferredSize();
      return new Rectangle2D.Double(origin.x, origin.y, preferredSize.width, preferredSize.height);
    }

    /**
     * No point counts as part of the border.
     */
    public boolean isInBorder(Point point) {
      return false;
    }

    /**
     * editor is null while AbstractTextInlineEditor.create is still running. Each dimension is
     * floored by minimalSize: a computed 4x20 against a 10x10 minimum gives 10x20.
     */
    private Dimension getPreferredSize() {
      Dimension computed = null == editor ? new Dimension(0,0) : editor.getPreferredSize();
      return new Dimension(
          Math.max(computed.width, minimalSize.width),
          Math.max(computed.height, minimalSize.height));
    }

    public TextMode getTextMode() {
      return TextMode.HTML;
    }

    public Font getFont() {
      return style.getFont();
    }

    public java.awt.Color getColor() {
      return style.getColor();
    }

    public java.awt.Color getBackgroundColor() {
      return Color.WHITE;
    }

    public Border getBorder() {
      return new ShadowBorder(SHADOW_SHIFT, SHADOW_COLOR, BORDER_COLOR);
    }

    public Insets getMargin() {
      return new Insets(SHADOW_SHIFT,SHADOW_SHIFT,SHADOW_SHIFT,SHADOW_SHIFT);
    }

    /**
     * Only for a RawTextPane are the hooks installed, in this order: change listener, minimal
     * size, post-edit hook, movement hook, initial selection. The outer callback is notified for
     * every component.
     */
    public void editorCreated(JComponent comp) {
      if (comp instanceof RawTextPane) {
        this.texEditor = (RawTextPane) comp;
        // we modify editor, add listener
        this.texEditor.getDocument().addChangeListener(docListenerTex);
        this.minimalSize = this.texEditor.getPreferredSize();
        if (this.autoBeautify) {}
        setPostEditHook();
        setMovementHook();
        selectToplevelMM();
      }
      callback.editorCreated(comp);
    }

    /**
     * Selects the first math-mode block met in traversal order; the one-element array lets the
     * anonymous visitor set the flag. Returns whether a block was found.
     */
    private boolean selectToplevelMM() {
      final boolean[] fired = {false};
      final TextCursor cursor = texEditor.getEditor().getAssociatedCursor();
      ((Element2) texEditor.getDocument().getRootElement()).accept(new Visitor.DefaultVisitor() {
        @Override
        public void mathmode(MathModeBlock block) {
          if (!fired[0]) {
            // The selection spans the whole block, from its end position to its start position.
            cursor.setSelection(block.getEndPosition().getCaretPosition(), block.getStartPosition().getCaretPosition());
            fired[0] = true;
          }
        }
      });
      return fired[0];
    }

    private void setPostEditHook() {
      this.texEditor.getDocument().addChangeListener(postEditHook);
    }

    /**
     * When the caret moves to a spot outside any structure, the top-level math block is selected
     * again.
     */
    private void setMovementHook() {
      this.texEditor.getEditor().addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          if (!TextStructures
              .isInsideStructure(texEditor.getEditor()
                  .getAssociatedCursor().getCaretPosition().node))
            selectToplevelMM();
        }
      });
    }

    /**
     * Forwards the new content first, then detaches listeners. The null checks cover editors that
     * were never assigned.
     */
    public void submitted(Object newContent) {
      final RichText text = (RichText) newContent;
      callback.submitted(text);
      if (richTextEditor != null) {
        richTextEditor.getDocument().removeDocumentListener(docListener);
      }
      if (texEditor != null) {
        texEditor.getDocument().removeChangeListener(docListenerTex);
      }
    }

    /**
     * Performs the same listener cleanup as submitted, but with no content to forward.
     */
    public void resetted() {
      callback.resetted();

      if (richTextEditor != null) {
        richTextEditor.getDocument().removeDocumentListener(docListener);
      }
      if (texEditor != null) {
        texEditor.getDocument().removeChangeListener(docListenerTex);
      }
    }

    /**
     * Key and mouse events pass straight to the outer callback, whose Result is returned
     * unchanged.
     */
    public Result dispatchEvent(final KeyEvent e) {
      return callback.dispatchEvent(e);
    }

    public Result dispatchEvent(final MouseEvent e) {
      return callback.dispatchEvent(e);
    }
  }
}
