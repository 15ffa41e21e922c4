/*
 * Rich-text inline editor for canvas items, built on RichTextPane. The factory creates the pane
 * and its helper and hands both to the base editor. setupEditor styles the pane and loads the text
 * as HTML, and getDocumentContent serializes the edited document back into a RichText. The helper
 * is kept by the base class and cast back here for rich-text operations. isLocked asks the helper,
 * so the editor counts as locked while one of its dialogs is open.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import editing.EditorBorder;
import editing.EditorStyle;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import filter.Filter;
import richtext.NamesResolver;
import richtext.RichText;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.editors.AbstractTextInlineEditor;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.renderers.RenderUtils;

/**
 * Editor of rich text items of canvas
 */
public class RichTextInlineEditor extends AbstractTextInlineEditor {

    private static final Log log = LogFactory.getLog(RichTextInlineEditor.class);

    public static RichTextInlineEditor create(
            EditorBorder eb, EditorStyle style,
            Filter filter, String text, boolean autoDetectHTML, boolean rotated,
            ViewCanvas viewCanvas, ISheet sheet, IApplicationGlobal gl, NamesResolver ndr,
            InlineEditorCallback callback) {
        RichTextPane editor = new RichTextPane();
        // The helper is obtained for this exact pane, so pane and helper stay paired for the
        // editor's lifetime.
        RichTextEditorHelper helper = RichTextEditorHelper.getHelper(editor);

        return new RichTextInlineEditor(eb, style, filter, text,
                autoDetectHTML,
                rotated,
                viewCanvas,
                sheet,
                gl,
                ndr,
                callback,
                editor, helper
        );
    }

    private RichTextInlineEditor(
            EditorBorder eb, EditorStyle style,
            Filter filter, String text, boolean autoDetectHTML, boolean rotated,
            ViewCanvas viewCanvas,
            ISheet sheet, IApplicationGlobal gl,
            NamesResolver ndr,
            InlineEditorCallback callback,
            RichTextPane editor,
            RichTextEditorHelper helper
    ) {
        super(eb, style, filter, text,
                autoDetectHTML,
                rotated,
                viewCanvas,
                sheet, gl,
                ndr,
                callback,
                editor, helper
        );
    }

    protected void setupEditor(ViewCanvas viewCanvas, NamesResolver ndr) {
        style.getTextMode();
        Color color = style.getColor();
        Color background = style.getBackgroundColor();
        // Both colours are forced fully opaque (alpha 0xff), so a translucent item style still
        // gets a solid editor to type on.
        color = RenderUtils.withAlpha(color, 0xff);
        background = RenderUtils.withAlpha(background, 0xff);
        updateEditorPosition();

        RichTextEditorHelper helper = (RichTextEditorHelper) this.helper;
        helper.setBaseFont(style.getFont());
        helper.setBaseForeground(color);
        helper.setBaseBackground(background);

        RichTextPane richText = (RichTextPane) editor;
        // The content type is set before setText, so the text is parsed as HTML rather than shown
        // as markup.
        richText.setContentType("text/html");
        Border inputBorder = style.getBorder();
        if (null != inputBorder) {
            richText.setBorder(inputBorder);
        } else {
            // With no border in the style, the look-and-feel's text field border is used.
            richText.setBorder(UIManager.getBorder("TextField.border"));
        }
        richText.setMargin(style.getMargin());
        ObjectFormatters.install(editor, ndr);
        richText.setText(text);
        // Set after setText, on the document that now holds the text.
        richText.getDocument().putProperty("USE_ADVANCED_SERIALIZING", Boolean.TRUE);
        editor.invalidate();
        editor.repaint();
    }

    public void focusEditor() {
        editor.requestFocus();

        ((RichTextPane) editor).selectAll();
    }

    protected RichText getDocumentContent() {
        RichTextPane richText = ((RichTextPane) editor);
        String editorContentType = richText.getContentType();
        // HTML content is written by the kit into an EscapedCharWriter, which collapses numeric
        // character references back into characters. Any failure is logged and rethrown unchecked.
        // Other content types yield the plain text in SIMPLE mode.
        if (TextMode.HTML.getContentType().equals(editorContentType)) {
            try {
                HTMLDocument doc = (HTMLDocument) richText.getDocument();
                HTMLEditorKit kit = (HTMLEditorKit) richText.getEditorKit();
                int len = doc.getLength();
                EscapedCharWriter writer = new EscapedCharWriter();
                kit.write(writer, doc, 0, len);
                String html = writer.toString();
                return RichText.create(TextMode.HTML, html);
            } catch (Exception e) {
                log.error("If you can see this message and your editor doesn't work, blame Marek for this fault.", e);
                throw new RuntimeException(e);
            }
        } else {
            return RichText.create(TextMode.SIMPLE, richText.getText());
        }
    }

    @Override
    public boolean isLocked() {
        RichTextEditorHelper helper = (RichTextEditorHelper) this.helper;
        // True while the helper reports an open dialog.
        return helper.isDialogOpened();
    }

    public Dimension getPreferredSize() {
        return editor.getPreferredSize();
    }
}
