/*
 * Renders one document element as a laid-out formula inside a Swing text view, built either from a
 * formula expression or from TeX markup. The source comes from the element's formula or tex
 * attribute, or else from the element's own text, and buildFormula turns it into a Formula. Most
 * entry points call sync first. sync binds the document's canvas object and names resolver and,
 * while needsSync is set, reloads font, colours and insets from the attributes and rebuilds the
 * formula. changedUpdate sets needsSync again, so edits take effect on the next paint, span query
 * or setSize. The view registers as a presentation dependent of its formula, and detach removes
 * that link.
 */
package app.view;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.flavours.text.input.SourceType;
import rus.sketchpad.gui.text.format.DefaultingFormat;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackerImpl;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.renderers.RenderUtils;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import tex.Formula;
import tex.tree.Block;
import tex.tree.Element2;

public class FormulaView2 extends View implements RenderTarget, DependencyTrackable {
    private static final Log log = LogFactory.getLog(FormulaView2.class);
    private AttributeSet attributes;
    private Container container;

    private Color foreground;
    private Color background;
    private Font font;

    private boolean underlined;

    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private int insetBottom;

    private float height;      // has to be float, to match getAlignment
    /**
     * Filled by buildFormula from the formula metrics' ascent and paired with height to derive the
     * vertical alignment.
     */
    private float descent;

    /**
     * The constructor sets at most one of formulaText and texText; buildFormula uses formulaText
     * when it is non-null and texText otherwise.
     */
    private String formulaText;
    private String texText;
    private Formula formula;
    private FontFormat textFormat;

    /**
     * Starts true so the first sync loads the attributes and builds the formula; changedUpdate
     * sets it again after each attribute change.
     */
    private boolean needsSync = true;

    /**
     * Non-null only for HTML documents; it then paints the CSS box and supplies the insets.
     */
    private StyleSheet.BoxPainter boxPainter;

    private NamesResolver namesResolver;
    private ObjectFormatter formatter;

    private ICanvasObject canvasObject;
    private final DependencyTracker dependencyTracker = new DependencyTrackerImpl(this);

    /**
     * Translucent fill painted over the whole view while the hosting text component is editable.
     */
    public final static Color editableTint = RenderUtils.withAlpha(new Color(0x99CCFF), 50);

    public FormulaView2(Element element) {
        super(element);

        AttributeSet attributes = element.getAttributes();
        // Source priority is the formula attribute, then the tex attribute, then the element's own
        // text read from the document.
        if (attributes.isDefined("formula")) {
            // Non-breaking spaces become ordinary spaces before the text is parsed.
            this.formulaText = ((String) attributes.getAttribute("formula")).replace('\u00A0', ' ');
        } else if (attributes.isDefined("tex")) {
            this.texText = ((String) attributes.getAttribute("tex")).replace('\u00A0', ' ');
        } else {
            try {
                this.formulaText = getDocument().getText(getStartOffset(), getEndOffset() - getStartOffset()).replace('\u00A0', ' ');
            } catch (BadLocationException e) {
                // The failure is only logged, and both source strings stay null.
                log.error(e);
            }
        }
    }

    /**
     * Fetches the attributes to use when rendering.  This
     * is implemented to multiplex the attributes specified in the
     * model with a StyleSheet.
     */
    public AttributeSet getAttributes() {
        // sync runs first so the cached attributes exist even before the first paint or layout.
        sync();
        return attributes;
    }

    /**
     * Adjusts the properties when the document changes or when formatting directly changes.
     */
    protected void setPropertiesFromAttributes() {
        // Reads the attributes from the element, since the cached attributes may not be set yet.
        final Document document = getDocument();
        final AttributeSet attributes = getElement().getAttributes();


        if (document instanceof StyledDocument) {
            // properties
            if (document instanceof HTMLDocument) {
                final HTMLDocument htmlDocument = (HTMLDocument) document;
                StyleSheet sheet = htmlDocument.getStyleSheet();
                // For HTML documents the stylesheet merges the element's attributes with CSS
                // rules, and the box painter is derived from that merged set.
                this.attributes = sheet.getViewAttributes(this);
                boxPainter = sheet.getBoxPainter(this.attributes);
            } else {
                this.attributes = attributes;
                boxPainter = null;
            }
            StyledDocument styledDocument = (StyledDocument) document;
            font = styledDocument.getFont(this.attributes);
            {
                Object textDecoration = this.attributes.getAttribute(CSS.Attribute.TEXT_DECORATION);
                final String textDecorationStr = String.valueOf(textDecoration);
                // A missing text-decoration becomes the string "null", which has no "underline" in
                // it, so only the StyleConstants flag can then turn underlining on.
                underlined = textDecorationStr.indexOf("underline") >= 0 || StyleConstants.isUnderline(this.attributes);
            }

            foreground = styledDocument.getForeground(this.attributes);
            if (null == foreground) {
                // With no colour in the attributes, the hosting component's colour is used
                // instead.
                foreground = getContainer().getForeground();
            }

            background = styledDocument.getBackground(this.attributes);
            if (null == background) {
                background = getContainer().getBackground();
            }
            // A UI-resource background is replaced by a plain Color with the same RGBA components.
            if (background instanceof ColorUIResource) {
                final ColorUIResource colorUIResource = (ColorUIResource) background;
                background = new Color(colorUIResource.getRed(), colorUIResource.getGreen(), colorUIResource.getBlue(), colorUIResource.getAlpha());
            }

        }
        // Without a box painter the insets keep their previous values, which are zero until a box
        // painter has set them.
        if (null != boxPainter) {
            insetLeft = (int) boxPainter.getInset(View.LEFT, this);
            insetRight = (int) boxPainter.getInset(View.RIGHT, this);
            insetTop = (int) boxPainter.getInset(View.TOP, this);
            insetBottom = (int) boxPainter.getInset(View.BOTTOM, this);
        }

        // Runs after font, colours and underline are read, because buildFormula copies them into
        // textFormat.
        buildFormula();

        // update layout
        View parent = getParent();
        if (parent != null) {
            // Asks the parent to redo layout, because the rebuilt formula may have a different
            // size.
            parent.preferenceChanged(this, true, true);
        }
    }

    @Deprecated
    public void reserved() {
    }

    @Override
    public void setParent(View parent) {
        super.setParent(parent);
        // The container is cached here because paint and paintHighlights check it without going
        // through the parent chain.
        this.container = (parent != null ? getContainer() : null);
    }

    public void changedUpdate(DocumentEvent ev, Shape a, ViewFactory f) {
        super.changedUpdate(ev, a, f);
        // Only marks the view dirty; the rebuild itself waits for the next call to sync.
        preferenceChanged(null, true, true);
        needsSync = true;
    }

    // RenderTarget ------------------------------------------------------------------------------------------------

    public float renderingAreaWidth() {
        // Offers the formula layout an effectively unbounded width.
        return Long.MAX_VALUE;
    }

    public void mustBeRerendered() {
    }

    /**
     * Puts the element's own format over the view's text format, which is set as the default, so
     * the document's font and colours fill in what the formula does not specify.
     */
    public Format2 overrideFormat(Element2 element2, Format2 format2) {
        final DefaultingFormat  defaultingFormat = new DefaultingFormat();
        defaultingFormat.setBase(format2);
        defaultingFormat.setDefault(textFormat);
        return defaultingFormat;
    }

    /**
     * No block of the formula is reported as selected.
     */
    public int[] selectionRange(Block block) {
        return null;
    }


    public void paint(Graphics graphics, Shape shape) {
        final Graphics2D g2 = (Graphics2D) graphics;
        sync();
        Rectangle rectangle = (shape instanceof Rectangle) ? (Rectangle) shape : shape.getBounds();


        // The editable tint is drawn first, under the box and the formula.
        if (container instanceof JTextComponent) {
            final JTextComponent textComponent = (JTextComponent) container;
            if (textComponent.isEditable()) {
                g2.setColor(editableTint);
                g2.fill(shape);
            }
        }
        // boxPainter is set only for HTML documents, so the box is painted only inside an
        // HTMLDocument.
        if (null != boxPainter) {
            boxPainter.paint(g2, rectangle.x, rectangle.y, rectangle.width, rectangle.height, this);
        }

        // Clip, paint and antialiasing hints are saved so the finally block can restore them even
        // if the layout or painting throws.
        final Shape saveClip = g2.getClip();
        final Paint savePaint = g2.getPaint();
        final Object saveRenderingHintAntialias = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        final Object saveRenderingHintAntialiasText = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        try {
            paintHighlights(g2, shape);
            // Copies the rectangle, because when the allocation is already a Rectangle the inset
            // shrinking below would otherwise change the caller's object.
            rectangle = new Rectangle(rectangle);
            rectangle.x += insetLeft;
            rectangle.y += insetTop;
            rectangle.width -= insetLeft + insetRight;
            rectangle.height -= insetTop + insetBottom;

            // the formula is always drawn antialiased; the previous hints are restored below
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            if (null != formula) {
                // The formula lays itself out against this view as its render target, which
                // supplies width and format overrides.
                formula.layout(this).paint(g2, rectangle);
            }
        } finally {
            g2.setClip(saveClip);
            g2.setPaint(savePaint);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, saveRenderingHintAntialias);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, saveRenderingHintAntialiasText);
        }
    }


    private void paintHighlights(Graphics g, Shape shape) {
        if (container instanceof JTextComponent) {
            JTextComponent tc = (JTextComponent) container;
            Highlighter h = tc.getHighlighter();
            // Only a layered highlighter can paint the selection for this element's offset range;
            // any other highlighter draws nothing here.
            if (h instanceof LayeredHighlighter) {
                LayeredHighlighter lh = (LayeredHighlighter) h;
                lh.paintLayeredHighlights(g, getStartOffset(), getEndOffset(), shape, tc, this);
            }
        }
    }

    @Override
    public float getPreferredSpan(int axis) {
        // Preferred, minimum and maximum spans are all the same, so the box layout treats the
        // formula as a fixed-size view.
        return getMinimumSpan(axis);
    }

    public float getMinimumSpan(int axis) {
        sync();
        if (null == formula) {
            // Without a built formula, both axes get a fixed 38-pixel placeholder size.
            return (0 == axis) ? 38 : 38;
        } else {
            final Element2.Metrics metrics = formula.layout(this).getMetrics();
            // X is the metrics width plus the left and right insets, cut to int; a width of 40.7
            // with insets 2 and 2 gives 44. Y adds height and ascent, then the top and bottom
            // insets.
            return (0 == axis) ? (int) metrics.width + insetLeft + insetRight : (int) (metrics.height + metrics.ascent) + insetTop + insetBottom;
        }
    }

    public float getMaximumSpan(int axis) {
        return getMinimumSpan(axis);
    }

    @Override
    public float getAlignment(int axis) {
        if (0 == axis) {
            return super.getAlignment(axis);
        } else if (null == formula) {
            return 0;
        } else {
            // A height of 12 and a descent of 4 give 12 / 16 = 0.75, which puts the baseline three
            // quarters of the way down the view.
            return this.height / (this.height + this.descent);
        }
    }

    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        int p0 = getStartOffset();
        int p1 = getEndOffset();
        // Positions from the start through the end offset are accepted. A zero-width caret sits at
        // the left edge, or at the right edge for the end offset; with x=10 and width 30, the end
        // offset maps to x=40.
        if ((pos >= p0) && (pos <= p1)) {
            Rectangle r = a.getBounds();
            if (pos == p1) {
                r.x += r.width;
            }
            r.width = 0;
            return r;
        }
        throw new BadLocationException("", pos);
    }

    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        Rectangle alloc = (Rectangle) a;
        // The view is treated as a single unit: any point left of its right edge maps to the start
        // offset, and any other point maps to the end offset.
        if (x < alloc.x + alloc.width) {
            bias[0] = Position.Bias.Forward;
            return getStartOffset();
        }
        bias[0] = Position.Bias.Backward;
        return getEndOffset();
    }

    public void setSize(float width, float height) {
        // Layout calls this before painting, so the properties and formula are loaded in time; the
        // given size itself is not stored.
        sync();
    }

    private void sync() {
        final Document document = getDocument();

        // The canvas object is looked up and depended on once, the first time the document
        // provides it.
        if (canvasObject == null) {
            canvasObject = (ICanvasObject) document.getProperty("in context of component object");
            if (canvasObject != null) {
                this.dependencyTracker.dependOn(DependencyType.PRESENTATION, canvasObject.getDependencyTracker());
            }
        }

        // The names resolver is fetched on every call, but buildFormula passes it to the formula
        // only on a rebuild.
        this.namesResolver = ObjectFormatters.namesResolverFor(document);
        this.formatter = ObjectFormatters.DEFAULT_FORMATTER;

        if (needsSync) {
            // Cleared before the reload, because the reload lays out the formula against this
            // view, and any nested sync call must not start a second rebuild.
            needsSync = false;
            setPropertiesFromAttributes();
        }
    }

    private void buildFormula() {
        try {
            if (null != formula) {
                // Removes this view as a dependent of the old formula before it is replaced.
                formula.getDependencyTracker().removeDependent(DependencyType.PRESENTATION, this);
            }
            if (null != formulaText) {
                formula = Formula.create(SourceType.EXPRESSION, formulaText, namesResolver, formatter);
            } else {
                // TeX source is wrapped in a document environment before it is parsed.
                formula = Formula.create(SourceType.TeX_MARKUP, "\\begin{document}" + texText + "\\end{document}", namesResolver, formatter);
            }
            formula.getDependencyTracker().addDependent(DependencyType.PRESENTATION, this);

            // textFormat must be filled before the layout below, since the layout reads it through
            // overrideFormat. Background opacity is set to zero.
            textFormat = FontFormat.from(Formula.defaultFormat());
            textFormat.setFontName(font.getName());
            textFormat.setFontSize(font.getSize());
            textFormat.setUnderline(underlined);
            textFormat.setForegroundColour(foreground);
            textFormat.setBackgroundColour(background);
            textFormat.setBGOpacity(0);

            Element2.Metrics metrics = formula.layout(this).getMetrics();
            this.height = metrics.height;
            this.descent = metrics.ascent;
        } catch (Throwable throwable) {
            log.warn("formula: " + formulaText, throwable);
        }
    }

    public void hierarchyInvalidated(DependencyType type, DependencyTracker source, Object payload) {
        if (DependencyType.PRESENTATION == type) {
        }
    }

    public DependencyTracker getDependencyTracker() {
        return this.dependencyTracker;
    }

    /**
     * Removes the presentation dependency on the current formula, if one was built.
     */
    public void detach() {
        if (null != formula) {
            formula.getDependencyTracker().removeDependent(DependencyType.PRESENTATION, this);
        }
    }

}
