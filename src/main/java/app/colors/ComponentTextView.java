/*
 * Adapts an arbitrary Swing component to the text view contract. Text and margin are written as
 * bean properties by name. The text mode decides whether Swing's HTML rendering is switched back
 * on and which renderer is attached. Preferred size is read after the component is forced to lay
 * itself out again.
 */
package app.colors;

import java.awt.Dimension;
import java.awt.Insets;
import java.net.URL;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.RichText;
import rus.sketchpad.gui.mathml.MathMLRenderers;
import rus.sketchpad.gui.text.TexRendering;
import rus.sketchpad.view.TextMode;

/**
 * Integration of old JComponent renderers into new system
 */
public class ComponentTextView extends AbstractTextView {

    private final static Log log = LogFactory.getLog(ComponentTextView.class);

    private final JComponent component;
    /**
     * Passed only to the TeX renderer.
     */
    private final boolean antialiased;

    public ComponentTextView( JComponent component, boolean antialiased ) {
        this.component = component;
        this.antialiased = antialiased;
    }



    public JComponent getComponent() {
        return component;
    }

    public void setMargin( Insets margin ){
        try {
            // Written as a bean property by name, so any component with a margin setter works; one
            // without it only logs a warning.
            org.apache.commons.beanutils.PropertyUtils.setSimpleProperty( component, "margin", margin );
        } catch (Exception e) {
            log.warn("Error in set margin in "+component+", :"+e.getMessage());
        }
    }

    public Insets getMargin() {
        throw new UnsupportedOperationException("Not implemented yet");
    }


    public void setText(RichText text){
        // HTML rendering is disabled before the text is set, so plain text that starts with an
        // html tag shows literally; the HTML and TEX branches switch it back on.
        component.putClientProperty("html.disable", true);

        try {
            org.apache.commons.beanutils.PropertyUtils.setProperty( component, "text", text.getText() );
        } catch (Exception e) {
            // Unlike the margin, a component without a writable text property is a hard error.
            throw new RuntimeException("Unsupported component:" + component+" -- unknown type, and can't set 'text' bean property", e);
        }

        if (text.getMode()==TextMode.HTML) {
            component.putClientProperty("html.disable", false);
            MathMLRenderers.updateRenderer(component, text.getText());
        }
        else if (text.getMode()==TextMode.TEX) {
            component.putClientProperty("html.disable", false);
            // TEX-mode text is cast to TexText, so any other class reporting that mode fails here.
            TexRendering.setFormula( component, ((TexText)text).getDocument(), antialiased);
        }

    }

    public void setBaseURL( URL baseUrl ){
        // Swing resolves relative links and images in HTML text against this client property.
        component.putClientProperty("html.base", baseUrl);
    }


    public Dimension getPreferredSize() {
        //notify component to recalculate geometry
        component.invalidate();
        // The first query after invalidate lets the component recompute its geometry; doLayout
        // then arranges its children, and the second query is the value returned.
        Dimension dimension = component.getPreferredSize();
        component.doLayout();
        dimension = component.getPreferredSize();
        return dimension;
    }


    public Dimension getPreferredSize(int width) {
        // The width hint is ignored.
        return getPreferredSize();
    }

}
