/*
 * Inline editor for TeX text. The static factory builds a RawTextPane, attaches a TeXEditorHelper
 * to it through RawTextPaneAdapter, and passes both to the base constructor. setupEditor styles
 * the pane from the editor style and loads the initial text as a TeX-markup Formula document.
 * getDocumentContent serializes the pane's current document to LaTeX and wraps it as TeX-mode
 * RichText. isLocked always returns false, and the preferred size pads the pane's own size by a
 * fixed margin.
 */
package rus.sketchpad.gui.components.editors;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import editing.EditorBorder;
import editing.EditorStyle;
import filter.Filter;
import richtext.NamesResolver;
import richtext.RichText;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.components.editors.tex.TeXEditorHelper;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.RenderUtils;
import tex.Formula;

public class TeXTextInlineEditor extends AbstractTextInlineEditor {
  private static final Log log = LogFactory.getLog(TeXTextInlineEditor.class);

  /**
   * Builds the pane and helper before the constructor runs so both can go to super; with the
   * constructor private, this factory is the only way to create the editor.
   */
  public static TeXTextInlineEditor create(
          EditorBorder border, EditorStyle style, Filter objectFilter,
          String text, boolean isParallelogram, boolean isRectangular,
          ViewCanvas canvas, ISheet model, IApplicationGlobal app,
          NamesResolver namesResolver, InlineEditorCallback callback) {

    final RawTextPane textPane = new RawTextPane();

    TeXEditorHelper helper = new TeXEditorHelper();
    // The helper is attached to the pane here, before the base class receives either of them.
    helper.attach(new RawTextPaneAdapter(textPane));

    return new TeXTextInlineEditor(border, style, objectFilter,
            text, isParallelogram, isRectangular,
            canvas, model, app, namesResolver, callback, textPane, helper);
  }


  private TeXTextInlineEditor(EditorBorder border, EditorStyle style, Filter objectFilter,
          String text, boolean isParallelogram, boolean isRectangular,
          ViewCanvas canvas, ISheet model, IApplicationGlobal app,
          NamesResolver namesResolver, InlineEditorCallback callback,
          JComponent textPane, InlineEditor helper) {

    super(border, style, objectFilter, text, isParallelogram, isRectangular, canvas, model, app, namesResolver, callback, textPane, helper);
  }

  @Override
  protected void setupEditor(ViewCanvas canvas, NamesResolver namesResolver) {
    final Color color = style.getColor();
    final Color bgcolor = style.getBackgroundColor();
    // Forces full opacity on both colours, so any alpha in the style is dropped for the editing
    // pane; a half-transparent background is painted solid.
    Color textColor = RenderUtils.withAlpha(color, 255);
    Color bgColor = RenderUtils.withAlpha(bgcolor, 255);
    updateEditorPosition();

    // The cast holds only while this.editor is the RawTextPane built in create.
    RawTextPane editor = (RawTextPane) this.editor;
    editor.setFont(style.getFont());
    editor.setForeground(textColor);
    editor.setBackground(bgColor);
    editor.setMargin(style.getMargin());

    Border border = style.getBorder();
    // A style with no border of its own falls back to the look-and-feel's text field border.
    if (null != border) {
      editor.setBorder(border);
    } else {
      editor.setBorder(UIManager.getBorder("TextField.border"));
    }

    try {
      // Parses the initial text as TeX markup with the names resolver and marks the document
      // undoable before installing it. Any failure is logged and rethrown unchecked, so a text
      // that cannot be parsed aborts setup.
      Formula formula = Formula.create(SourceType.TeX_MARKUP, text, namesResolver, null);
      formula.setUndoable(true);
      editor.setDocument(formula);
    } catch (Exception e) {
      log.error("Error in process ", e);
      throw new RuntimeException(e);
    }

    // Invalidates and repaints after the font, colours, border and document change, so the pane
    // lays out the new content.
    this.editor.invalidate();
    this.editor.repaint();
  }

  @Override
  public void focusEditor() {
    this.editor.requestFocus();
  }


  @Override
  protected RichText getDocumentContent() {
    try {
      final RawTextPane editor = (RawTextPane) this.editor;
      final TextDocument document = editor.getDocument();
      LatexSerializer serializer = new LatexSerializer();
      document.serialize(serializer);
      return RichText.create(TextMode.TEX, serializer.getResult());
    } catch (SerializationException e) {
      log.error("Error in serialize TeX", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isLocked() {
    return false;
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension dim = editor.getPreferredSize();
    // Pads the pane's preferred size by 5 horizontally and 4 vertically; a pane preferring 100 by
    // 20 reports 105 by 24.
    dim.width += 5;
    dim.height += 4;
    return dim;
  }
}
