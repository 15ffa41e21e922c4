/*
 * Makes a Swing component paint TeX markup by installing a custom View under the component's
 * "html" client property. Listeners re-read a chosen string property whenever it or a look-related
 * property changes. TeX text, detected by its document envelope, is parsed into a Formula and
 * wrapped in TexRootView, and any other text is handed to the MathML renderers. TexRootView is a
 * childless root view that is its own render target: it measures the formula once when built,
 * layers the component's theme format over the formula formats, and paints through the formula's
 * renderer.
 */
package rus.sketchpad.gui.text;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.UiUtils;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.DefaultingFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.view.ObjectFormatters;
import tex.Formula;
import tex.FormulaBox;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import app.colors.TexText;
import tex.tree.Block;
import tex.tree.Element2;

public class TexRendering {
    private static final Log log = LogFactory.getLog(TexRendering.class);

    public static void enable(JComponent component) {
        TexRendering.enableText(component, true);
    }

    public static void enableText(final JComponent component, boolean simple) {
        enableProperty(component, "text", simple);
    }

    public static void enableProperty(final JComponent component, final String property, boolean simple) {
        // The Swing UIs drop the "html" view on font and graphics configuration changes too (the latter when
        // a component is first shown), so the text is rendered again on those.
        addTextListeners(component, property, new String[]{property,("foreground"), ("background"), "font", "graphicsConfiguration"}, simple);
    }

    public static void addTextListeners(final JComponent c, final String property, final String[] properties, final boolean simple) {
        // Setting html.disable keeps Swing from building an HTML view of its own from the text.
        c.putClientProperty("html.disable", Boolean.TRUE);
        for (String p : properties) {
            // Each listener reads the configured property, not the one that changed, so a font or
            // colour change renders the current text again.
            c.addPropertyChangeListener(p, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    try {
                        // PropertyUtils calls the bean getter by reflection; a failing getter or a
                        // non-String value ends in the warning below and leaves the view as it
                        // was.
                        Object value = org.apache.commons.beanutils.PropertyUtils.getProperty(c, property);
                        String text = (String) value;
                        updateText(c, text, simple);
                    } catch (Exception ex) {
                        log.warn("Error in get text (" + property + ")", ex);
                    }
                }
            });
        }
        // The text is rendered once now, after the listeners are in place.
        try {
            Object value = org.apache.commons.beanutils.PropertyUtils.getProperty(c, property);
            String text = (String) value;
            updateText(c, text, simple);
        } catch (Exception ex) {
            log.warn("Error in get text (" + property + ")", ex);
        }
    }

    private static View parseTex(final JComponent component, final String value, final boolean simple) {
        final View view;
        try {
            // Any Throwable while parsing or building the view is logged and gives null, which
            // updateText then stores, clearing the "html" property.
            final Formula f = Formula.parse(SourceType.TeX_MARKUP, (value), null, null);
            view = createView(component, f, simple);
        } catch (Throwable t) {
            log.error("error in parsing tex:'" + (value) + "'", t);
            return null;
        }
        return view;
    }

    private static View createView(final JComponent component, final Formula f, boolean simple) {
        View view;
        final NamesResolver nr = ObjectFormatters.namesResolverFor(component);
        final ObjectFormatter of = ObjectFormatters.objectFormatterFor(component);
        // Attached before TexRootView is built, whose constructor already lays out and measures
        // the formula.
        f.setNamesResolver(nr);
        f.setObjectFormatter(of);
        view = new TexRootView(component, f, simple);
        return view;
    }

    /**
     * Detect if text looks like TeX code
     */
    private static boolean isTex(String value) {
        return TexText.hasDocumentEnvelope(value);
    }

    /**
     * Null and non-TeX text go to the MathML renderers; TeX text gets a new root view, or null
     * when parsing fails.
     */
    public static void updateText(JComponent component, String s, boolean simple) {
        if (s != null && isTex(s))
            component.putClientProperty("html", parseTex(component, s, simple));
        else                   
            rus.sketchpad.gui.mathml.MathMLRenderers.updateRenderer(component, s);
    }

    /**
     * Installs a view for a formula that is already parsed, skipping both the parse and the
     * listeners.
     */
    public static void setFormula(JComponent component, Formula formula, boolean simple) {
        component.putClientProperty("html", createView(component, formula, simple));
    }

    private static class TexRootView extends View implements RenderTarget {
        private float width, height;
        private final Formula parser;
        private final FormulaBox layout;
        private final Format2 defaultFormat;
        /**
         * Keeps the theme's background opacity, because overrideFormat rewrites the same key in
         * defaultFormat for each element.
         */
        private transient double backgroundOpacity;

        public Container getContainer() {
            return container;
        }

        /**
         * baseFormat falls back to the formula defaults and is based on prioritizedFormat.
         * prioritizedFormat falls back to the theme format and is based on the element's own
         * format. overrideFormat hands out baseFormat.
         */
        private final DefaultingFormat prioritizedFormat = new DefaultingFormat(), baseFormat = new DefaultingFormat();

        private final JComponent container;

        TexRootView(final JComponent component, final Formula parser, boolean simple) {
            super(null);
            this.container = component;
            this.parser = parser;
            this.defaultFormat = new SimpleFormat();
            prioritizedFormat.setDefault(defaultFormat);
            prioritizedFormat.setPrioritizeDefaults(simple);
            baseFormat.setDefault(Formula.getDefaultFormat());
            baseFormat.setBase(prioritizedFormat);
            // Theme colours go into defaultFormat before measuring, since the SimpleRenderTarget
            // below measures with that format.
            updateFontAndColours();
            layout = parser.getModel();
            final Element2.Metrics metrics = layout.getView(new SimpleRenderTarget(defaultFormat)).getMetrics();
            // A layout 40 wide and 10 high with ascent 8 gives a size of 43 by 18; the preferred
            // width then adds 3 more, giving 46 against a minimum of 43.
            setSize(metrics.width + 3, metrics.height + metrics.ascent);
        }


        public AttributeSet getAttributes() {
            return null;
        }

        public Element getElement() {
            throw new UnsupportedOperationException("Not implemented");
        }

        public float getPreferredSpan(int axis) {
            if (axis == View.X_AXIS)
                return width + 3;
            else
                return height;
        }

        public float getMinimumSpan(int axis) {
            if (axis == View.X_AXIS)
                return width;
            else
                return height;
        }

        public float getMaximumSpan(int axis) {
            return 2147483646;
        }

        /**
         * Ignores which child and axis changed and simply revalidates and repaints the component.
         */
        public void preferenceChanged(View child, boolean width, boolean height) {
            container.revalidate();
            container.repaint();
        }

        public float getAlignment(int axis) {
            return 0.5f;
        }

        /**
         * The renderer is fetched on each paint with this view as its target, and theme colours
         * are re-read, so a theme change shows without rebuilding the view.
         */
        public void paint(Graphics g, Shape shape) {
            final Rectangle bounds = shape.getBounds();
            final Graphics2D g2 = (Graphics2D) g;
            final ComponentRenderer renderer = parser.rendererFor(TexRootView.this);
            final Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            updateFontAndColours();
            try {
                renderer.paint(g2, bounds);
            } finally {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
            }
        }

        private void updateFontAndColours() {
            UiUtils.applyThemeColors(container, defaultFormat);
            backgroundOpacity = ((Double) defaultFormat.getValue(ColourFormat.bgOpacity)).doubleValue();
        }

        /**
         * Repaints without revalidating, so the component is not laid out again.
         */
        public void mustBeRerendered() {
            container.repaint();
        }

        /**
         * Reports the width last given to setSize, which is the measured width plus 3 until
         * setSize is called again.
         */
        public float renderingAreaWidth() {
            return width;
        }

        public Format2 overrideFormat(Element2 element, Format2 f) {
            prioritizedFormat.setBase(f);
            // only the formula root keeps the background opacity
            defaultFormat.setValue(ColourFormat.bgOpacity, element instanceof FormulaBox ? backgroundOpacity : 0.0);
            return baseFormat;
        }

        public int[] selectionRange(Block node) {
            return null;
        }

        public void setParent(View parent) {
            // Throwing keeps this view a root that no parent view can adopt.
            throw new Error("Can't set parent on root view");
        }

        public int getViewCount() {
            return 0;
        }

        public View getView(int x) {
            throw new IllegalArgumentException("" + x);
        }

        public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
            throw new UnsupportedOperationException("Not implemented");
        }

        public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) throws BadLocationException {
            throw new UnsupportedOperationException("Not implemented");
        }

        public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
            throw new UnsupportedOperationException("Not implemented");
        }

        public Document getDocument() {
            return null;
        }

        public int getStartOffset() {
            throw new UnsupportedOperationException("Not implemented");
        }

        public int getEndOffset() {
            throw new UnsupportedOperationException("Not implemented");
        }

        /**
         * Only stores the values, which getPreferredSpan, getMinimumSpan and renderingAreaWidth
         * then report.
         */
        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

}
