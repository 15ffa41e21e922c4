/*
 * Fraction element that wraps its two block lists in horizontal blocks and stacks them as
 * numerator over denominator. One FractionView is cached per render target. Each view method first
 * calls layoutChildren, which measures both children only when their metrics are missing and
 * derives the centred x offsets and the fraction's own metrics from them. invalidate drops the
 * child metrics so that the next call measures again. Gaps, padding, bar inset and bar thickness
 * come from the fraction format with the target's overrides applied.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Arrays;
import java.util.List;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import tex.Visitor;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Locator;
import tex.tree.Element2;
import tex.tree.View2;

public class Fraction extends VBox {
    private final HorizontalBlock numerator;
    private final HorizontalBlock denominator;
    /**
     * Built from the inherited format once the super constructor has run, so it reflects the
     * format in place at construction time.
     */
    private final FractionBlock style;

    public Fraction(final List topBlocks, final List bottomBlocks) {
        super(Arrays.asList(new HorizontalBlock(topBlocks, true),
                new HorizontalBlock(bottomBlocks, true)), false);
        style = FractionBlock.fromFormat(format);
        // The superclass keeps the two HorizontalBlocks wrapped at indices 0 and 1, in constructor
        // order, and these lines unwrap them. The casts depend on that wrapping and that order.
        numerator = (HorizontalBlock) ((BoxToBlockWrapper) blocks.get(0)).getStructure();
        denominator = (HorizontalBlock) ((BoxToBlockWrapper) blocks.get(1)).getStructure();
    }

    @Override
    public FractionBlock getFormat() {
        return style;
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.frac(this);
    }

    public HorizontalBlock getNumerator() {
        return numerator;
    }

    public HorizontalBlock getDenominator() {
        return denominator;
    }

    @Override
    public Locator getView(final RenderTarget locator) {
        // Views are cached by render target, so repeated calls for the same target reuse one view
        // and its layout.
        BlockContainer.ContainerRenderer view = (BlockContainer.ContainerRenderer) renderCache.get(locator);
        if (null == view) {
            view = new FractionView(locator);
            renderCache.put(locator, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "frac[" + blocks.get(0) + "/" + blocks.get(1) + "]";
    }

    /**
     * View that holds the cached layout. It stores both child metrics, the fraction's own metrics
     * and the two centring offsets.
     */
    private class FractionView extends VBoxLayout {
        private transient Element2.Metrics numeratorBox;
        private transient Element2.Metrics denominatorBox;
        private transient Element2.Metrics barBox;
        private transient float numeratorX;
        private transient float denominatorX;

        public FractionView(final RenderTarget locator) {
            super(Fraction.this, locator);
        }

        @Override
        public Element2.Metrics getMetrics() {
            layoutChildren();
            // barBox describes the whole fraction, including both children, the gaps and the bar,
            // not just the bar line.
            return barBox;
        }

        @Override
        public Element2.Point2 locate(final Element2 child) {
            layoutChildren();
            // The format is rebuilt on each call with the target's overrides, so two targets can
            // use different gaps for the same fraction.
            final FractionBlock fmt = FractionBlock.fromFormat(locator.overrideFormat(Fraction.this, Fraction.this.format));
            if (child == numerator) {
                return new Element2.Point2(numeratorX, 0);
            } else if (child == denominator) {
                final float pad = 2 * fmt.getVerticalGap();
                // The denominator starts below the numerator's full extent plus two gaps. For
                // example, a numerator with height 4 and ascent 10 and a gap of 2 gives y = 18.
                return new Element2.Point2(denominatorX, numeratorBox.height + numeratorBox.ascent + pad);
            }
            throw new IllegalArgumentException(child + " is not contained in " + Fraction.this);
        }

        @Override
        public TextCursor getCursor(final Element2.Point2 location) {
            layoutChildren();
            final FractionBlock fmt = FractionBlock.fromFormat(locator.overrideFormat(Fraction.this, Fraction.this.format));
            // Points with y at or above the numerator's extent plus one gap go to the numerator,
            // and the rest go to the denominator. Each point is moved into the child's coordinates
            // by subtracting that child's offsets.
            final float ns = numeratorBox.height + numeratorBox.ascent + fmt.getVerticalGap();
            final View2 view;
            final Element2.Point2 childPoint;
            if (location.y <= ns) {
                view = numerator.getView(locator);
                childPoint = new Element2.Point2(location.x - numeratorX, location.y - fmt.getVerticalGap());
            } else {
                view = denominator.getView(locator);
                childPoint = new Element2.Point2(location.x - denominatorX,
                        location.y - numeratorBox.height - numeratorBox.ascent - 2 * fmt.getVerticalGap());
            }
            return view.getCursor(childPoint);
        }

        @Override
        public void paint(final Graphics2D output, final Rectangle bounds) {
            layoutChildren();
            final FractionBlock fmt = FractionBlock.fromFormat(locator.overrideFormat(Fraction.this, Fraction.this.format));
            final float margin = fmt.getBarInset();

            // The numerator is painted at the top of the bounds, shifted right by its centring
            // offset.
            final Rectangle n = new Rectangle(bounds.x + (int) numeratorX, bounds.y,
                    (int) numeratorBox.width, (int) (numeratorBox.height + numeratorBox.ascent));
            numerator.getView(locator).paint(output, n);

            final Rectangle d = new Rectangle(bounds.x + (int) denominatorX,
                    bounds.y + (int) (numeratorBox.height + numeratorBox.ascent + 2 * fmt.getVerticalGap() + fmt.getBarThickness()),
                    (int) denominatorBox.width, (int) (denominatorBox.height + denominatorBox.ascent));
            denominator.getView(locator).paint(output, d);

            output.setStroke(fmt.createStroke());
            output.setColor(fmt.getColor());
            // Antialiasing is turned off so the bar is drawn hard-edged, and the previous hint is
            // put back afterwards so later painting is not affected.
            final Object savedHint = output.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // The bar's centre line lies one gap below the numerator, plus half the bar thickness.
            final int y = bounds.y + (int) (numeratorBox.height + numeratorBox.ascent + fmt.getVerticalGap() + (fmt.getBarThickness() / 2));
            // The bar is shortened by half the inset at each end. For example, an inset of 4 in a
            // width of 30 draws the bar from x+2 to x+28.
            output.drawLine(bounds.x + (int) (margin / 2), y,
                    bounds.x + bounds.width - (int) (margin / 2), y);
            output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedHint);

            super.paintBase(output, bounds);
        }

        @Override
        protected void invalidate() {
            super.invalidate();
            // Only the child metrics are cleared. barBox and the offsets stay in place but are
            // overwritten by the next layoutChildren call.
            denominatorBox = null;
            numeratorBox = null;
        }

        @Override
        protected boolean layoutChildren() {
            // Layout runs only when a child metric is missing, and it returns true only when it
            // has recomputed.
            if (null == numeratorBox || null == denominatorBox) {
                numeratorBox = numerator.getView(locator).getMetrics();
                denominatorBox = denominator.getView(locator).getMetrics();
                final FractionBlock fmt = FractionBlock.fromFormat(locator.overrideFormat(Fraction.this, Fraction.this.format));

                // The axis is the font's midline, and the fraction's ascent and descent are
                // measured around it.
                final float axis = FontMetricsUtil.midLine(fmt.getFont());
                // For example, child widths 20 and 12, padding 3 and inset 4 give 20 + 6 + 4 = 30.
                // That puts the numerator at x = 5 and the denominator at x = 9.
                final float width = Math.max(numeratorBox.width, denominatorBox.width) + 2 * fmt.getHorizontalPadding() + fmt.getBarInset();

                // Above the axis the box covers the numerator, one gap and half the bar. Below it
                // the box covers the denominator, one gap and half the bar, with the axis height
                // taken off.
                final float numAscent = numeratorBox.height + numeratorBox.ascent + fmt.getVerticalGap() + axis + fmt.getBarThickness() / 2f;
                final float numDescent = denominatorBox.height + denominatorBox.ascent + fmt.getVerticalGap() - axis + fmt.getBarThickness() / 2f;

                barBox = new Element2.Metrics(width, numAscent, numDescent, axis);
                numeratorX = (barBox.width - numeratorBox.width) / 2f;
                denominatorX = (barBox.width - denominatorBox.width) / 2f;
                return true;
            } else {
                return false;
            }
        }
    }
}
