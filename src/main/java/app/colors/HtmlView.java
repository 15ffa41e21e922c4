/*
 * Shows rich text in a read-only editor pane whose content type follows the text's mode. setText
 * detaches the formula views of the old content and clears the document. It then attaches the
 * names resolver, object formatter and context as document properties and reads the new markup in
 * through the editor kit. Resolver, formatter and context are fields of the base view that setText
 * reads, so they should be set before the text to reach the document. getPreferredSize measures
 * the content view and adds the pane's margin and border insets.
 */
package app.colors;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.StringReader;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.view.FormulaView;
import app.view.FormulaView2;
import richtext.RichText;
import rus.sketchpad.gui.components.JEditorPaneEx;
import rus.sketchpad.gui.components.helpers.StaticCaret;
import rus.sketchpad.view.ObjectFormatters;

public class HtmlView extends AbstractTextView {
    private static final Log log = LogFactory.getLog(HtmlView.class);

    private final JEditorPaneEx renderer = new JEditorPaneEx();
    private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

    public HtmlView() {
        super();
        renderer.setEditable(false);
        renderer.setCaret(new StaticCaret());
    }

    public JComponent getComponent() {
        return renderer;
    }

    public void setMargin(final Insets margin) {
        renderer.setMargin(margin);
    }

    public Insets getMargin() {
        return renderer.getMargin();
    }

    /**
     * The context is also put on the current document, so content that is already loaded sees it
     * without another setText.
     */
    @Override
    public void setContext(final Object context) {
        super.setContext(context);
        renderer.getDocument().putProperty(
                "in context of component object", context);
    }

    public void setText(final RichText text) {
        // Formula views of the previous content are detached before that content is removed.
        detachViews(renderer);
        try {
            // Logs when the pane has no resolver yet but this view has one; loading continues
            // either way.
            if (null == ObjectFormatters.getNamesResolver(renderer) && null != resolver) {
                log.warn("warn!");
            }
            // Changing the content type can install a new editor kit and document, which is why
            // the document is fetched only after this.
            renderer.setContentType(text.getMode().getContentType());
            final Document doc = renderer.getDocument();
            doc.remove(0, doc.getLength());
            // Resolver, formatter and context are attached before the markup is read, so they are
            // already on the document while it is filled.
            ObjectFormatters.setNamesResolver(doc, resolver);
            ObjectFormatters.setObjectFormatter(doc, formatter);
            doc.putProperty("in context of component object", context);
            final StringReader sReader = new StringReader(text.getText());
            renderer.getEditorKit().read(sReader, doc, 0);
            renderer.setDocument(doc);
        }
        catch (Exception e) {
            // Any failure shows the exception message as the pane's text instead of propagating.
            renderer.setText(e.getMessage());
        }
    }

    /**
     * Each collected view is checked against both formula view types independently; views of other
     * types are left alone.
     */
    private void detachViews(JEditorPane rendererControl) {
        for (Object resource : ObjectFormatters.collectViews(rendererControl)) {
            if (resource instanceof FormulaView2) {
                ((FormulaView2) resource).detach();
            }
            if (resource instanceof FormulaView) {
                ((FormulaView) resource).detach();
            }
        }
    }

    public String getText() {
        return renderer.getText();
    }

    /**
     * Has an effect only while the current document is HTML; otherwise the base URL is dropped.
     */
    public void setBaseURL(final URL baseURL) {
        if (renderer.getDocument() instanceof HTMLDocument)
            ((HTMLDocument) renderer.getDocument()).setBase(baseURL);
    }

    /**
     * The pane is invalidated and asked for its size first so the layout is refreshed before the
     * content view's spans are read. For example, a 200x40 content span with 2-pixel margins on
     * every side and a 1-pixel border gives 206x46.
     */
    public Dimension getPreferredSize() {
        renderer.invalidate();
        renderer.getPreferredSize();
        final View rootView = ObjectFormatters.getContentView(renderer
                .getUI().getRootView(renderer));
        final Dimension result = new Dimension((int) rootView
                .getPreferredSpan(View.X_AXIS),
                (int) rootView.getPreferredSpan(View.Y_AXIS));
        // The second slot stays at zero insets when there is no border, so the loop can always add
        // both.
        final Insets[] margins = new Insets[] {
                renderer.getMargin(), NO_MARGIN };
        if (renderer.getBorder() != null) {
            margins[1] = renderer.getBorder()
                    .getBorderInsets(renderer);
        }
        for (final Insets margin : margins) {
            result.width += margin.left + margin.right;
            result.height += margin.top + margin.bottom;
        }
        return result;
    }

    /**
     * The width is ignored; HTML content is measured at its own preferred width.
     */
    public Dimension getPreferredSize(int width) {
        return getPreferredSize();
    }

}
