/*
 * Shows TeX-mode text in a read-only RawTextPane. The resolver and formatter are held by the view
 * and pushed into the current formula document, both when they change and whenever new text
 * arrives, so they can be set before or after setText. Preferred size comes from the pane, and
 * vertical alignment comes from the document's frame for that pane.
 */
package app.colors;

import java.awt.Dimension;
import java.awt.Insets;
import java.net.URL;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.view.TextMode;
import tex.Formula;
import tex.tree.Element2;

/**
 * Text area that can render mixed text with formulas.
 */
public class RawTextView extends AbstractTextView {

    private static final Log log = LogFactory.getLog(RawTextView.class);

    private RawTextPane pane = new RawTextPane();

    private Formula document;

    public RawTextView() {
        pane.setEditable( false );
    }


    public JComponent getComponent() {
        return pane;
    }

    public void setMargin( Insets margin ){
        pane.setMargin( margin );
    }

    public Insets getMargin() {
        return pane.getMargin();
    }

    
    @Override
    public void setNamesResolver(NamesResolver resolver) {
        this.resolver = resolver;
        if (null!=document)
            document.setNamesResolver(resolver);
    }

    @Override
    public void setObjectFormatter(ObjectFormatter formatter) {
        this.formatter = formatter;
        if (null!=document)
            document.setObjectFormatter(formatter);
    }

    /**
     * Any mode other than TEX is rejected before the stored document is replaced.
     */
    public void setText(RichText r) {
        if (TextMode.TEX!=r.getMode())
            throw new IllegalArgumentException("TeXRenderer can not display documents of type " +r.getMode());

        this.document = ((TexText)r).getDocument();
        // Stored settings reach the new document before the pane receives it.
        document.setNamesResolver(resolver);
        document.setObjectFormatter(formatter);

        pane.setDocument( document );
    }

    public void setBaseURL(URL url) {
    //not implemented
    }

    public Dimension getPreferredSize() {
        pane.invalidate();
        return pane.getPreferredSize();
    }

    public Dimension getPreferredSize(int width) {
        // The pane is invalidated first, so the size reflects the current document and the given
        // width.
        pane.invalidate();
        return pane.getPreferredSize(width);
    }


    @Override
    public float getVerticalAlignment(){
        Element2.Metrics size = document.frameFor(pane).getSize();
        // Example: frame height 12 and ascent 4 give 12 / 16 = 0.75.
        return size.height / (size.height+size.ascent);        
    }

}
