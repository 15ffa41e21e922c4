/*
 * Represents one named symbol (cdot, belongsto or cup) as a text block one position long that
 * holds no text and is drawn with Graphics2D strokes instead of a font glyph. Text and block
 * insertion always throw, only a range covering the whole symbol is accepted, and the block never
 * merges with its neighbours. The view is cached per render target. It computes metrics lazily
 * from the overriding font and keeps them until update() clears them. The same metrics set the
 * symbol's size and place its strokes when painting.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import tex.Visitor;
import tex.tree.AbstractTextListener;
import tex.tree.Indexer;
import tex.tree.Element2;

/**
 * Symbol block. (single).
 *
 */
public class SymbBlock extends TextBlock {

    public SymbBlock(final String symbString) {
        super(symbString);
    }

    @Override
    public int length() {
        // A fixed length of 1 leaves the cursor only two places: before the symbol and after it.
        return 1;
    }

    /**
     * @throws IllegalArgumentException always, a symbol holds no text
     */
    @Override
    public void insertText(int offset, String text) {
        throw new IllegalArgumentException("SymbBlocks can not contain text!");
    }

    /**
     * @throws IllegalArgumentException always, a symbol holds no blocks
     */
    @Override
    public void insertBlocks(int offset, List blocks) {
        throw new IllegalArgumentException("SymbBlocks can not contain text!");
    }

    @Override
    public void setRange(int start, int end) {
        // Only the full range 0 to 1 is accepted, and it empties the symbol through BlockOps. Any
        // partial range throws.
        if (0 == start && 1 == end) {
            BlockOps.clear(this);
        } else {
            throw new IllegalArgumentException("SymbBlock can not hold text!");
        }
    }

    @Override
    public void applyFormat(Format2 format, int start, int end) {
        // A format is applied only when the range covers the whole symbol. Other ranges are
        // ignored silently, whereas setRange throws for them.
        if (0 == start && 1 == end) {
            this.format.copyValuesFrom(format);
        }
    }

    @Override
    public boolean mergeWithPrevious() {
        return false;
    }

    @Override
    public boolean mergeWithNext() {
        return false;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.symbol(this);
    }

    @Override
    public Indexer getView(RenderTarget target) {
        // One view is created per render target on first request and reused afterwards.
        Indexer view = (Indexer) renderCache.get(target);
        if (null == view) {
            view = new SymbView(target);
            renderCache.put(target, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "symb[" + string + "]";
    }

    /**
     * AWT view.
     */
    private class SymbView extends AbstractTextListener {

        /**
         * Cached layout metrics, where null means stale. computeMetrics refills the cache, and
         * update() resets it.
         */
        private Element2.Metrics metrics;

        public SymbView(final RenderTarget target) {
            super(SymbBlock.this, target);
        }

        @Override
        public void paint(final Graphics2D g, final Rectangle rect2d) {
            // The format is resolved on each paint through the locator's override, so overridden
            // colours and fonts take effect.
            final FontFormat myFF = FontFormat.wrap(locator.overrideFormat(SymbBlock.this,
                    SymbBlock.this.format));
            g.setColor(myFF.getBgColour());
            g.fillRect(rect2d.x, rect2d.y, rect2d.width, rect2d.height);
            g.setBackground(myFF.getBgColour());
            g.setColor(myFF.getFgColour());
            // The shape is chosen by the symbol name. Any other name paints only the background.
            if ("cdot".equals(string)) {
                drawDot(myFF, g, rect2d);
            } else if ("belongsto".equals(string)) {
                drawBelongsTo(myFF, g, rect2d);
            } else if ("cup".equals(string)) {
                drawCup(myFF, g, rect2d);
            }
            super.paint(g, rect2d);
        }

        private void drawDot(final FontFormat myFF, final Graphics2D g,
                             final Rectangle rect2d) {
            final float minusThickness = FontMetricsUtil.minusThickness(myFF.getFont());
            final int center = rect2d.x + rect2d.width / 2;
            // The dot sits ascent + descent + minus-line thickness above the bottom of the
            // rectangle. For example, y 10, height 20, ascent 12, descent 4 and thickness 1 give
            // 30 - 17 = 13.
            final int dotPos = rect2d.y + rect2d.height - (int) (metrics.ascent + metrics.descent + minusThickness);
            // A zero-size arc stroked with round caps at twice the line width marks the dot at the
            // centre column.
            g.setStroke(new BasicStroke(myFF.createStroke().getLineWidth() * 2,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawArc(center, dotPos, 0, 0, 0, 360);
        }

        private void drawBelongsTo(final FontFormat myFF, final Graphics2D g,
                                   final Rectangle rect2d) {
            final int width = rect2d.width;
            final int baseline = rect2d.y + rect2d.height - (int) (metrics.ascent + metrics.descent);
            // The arc height is 1.5 times the descent in integer arithmetic. For example, a
            // descent of 5 gives 30 / 4 = 7.
            final int arcHeight = 6 * (int) metrics.descent / 4;
            g.setStroke(myFF.createStroke());
            // The left half of an ellipse (from 90 degrees, sweeping 180) starts a quarter of the
            // way in. The bar then runs from the arc's leftmost point to the column where its two
            // ends meet, three quarters across.
            g.drawArc(rect2d.x + width / 4, baseline - arcHeight / 2,
                    width, arcHeight, 90, 180);
            g.drawLine(rect2d.x + width / 4, baseline,
                    rect2d.x + 3 * width / 4, baseline);
        }

        private void drawCup(final FontFormat myFF, final Graphics2D g,
                             final Rectangle rect2d) {
            final int baseline = rect2d.y + rect2d.height - (int) (metrics.ascent + metrics.descent);
            // Half the descent sets the depth of the cup's bowl. For example, a descent of 6 gives
            // 3.
            final int arcHeight = (int) metrics.descent / 2;
            g.setStroke(myFF.createStroke());
            // The lower half of an ellipse (from 180 degrees, sweeping 180), three quarters of the
            // width wide and centred on the baseline, dips arcHeight below it.
            g.drawArc(rect2d.x, baseline - arcHeight,
                    3 * rect2d.width / 4, 2 * arcHeight, 180, 180);
        }

        public Metrics getMetrics() {
            computeMetrics();
            return metrics;
        }

        public Point2 getPoint(final int position) {
            // Position 0 maps to the left edge. Any other position maps to the right edge.
            return (0 == position) ? new Point2(0.0f, 0.0f) : new Point2(getMetrics().width, 0.0f);
        }

        public TextCursor getCursor(final Point2 point) {
            // A point at or left of the midpoint goes before the symbol, otherwise after it. For
            // example, with width 10, x = 5 gives the start and x = 5.1 gives the end.
            return point.x <= getMetrics().width / 2.0f ? SymbBlock.this.getStartPosition() : SymbBlock.this.getEndPosition();
        }

        public TextCursor getStartPosition() {
            return SymbBlock.this.getStartPosition();
        }

        public TextCursor getEndPosition() {
            return SymbBlock.this.getEndPosition();
        }

        @Override
        protected void update() {
            // Dropping the metrics forces the next getMetrics call to rebuild them from the
            // current font.
            metrics = null;
        }

        private void computeMetrics() {
            if (null != metrics) {
                return;
            }
            final Font myFont = FontFormat.wrap(locator.overrideFormat(SymbBlock.this,
                    SymbBlock.this.format)).getFont();
            // The font height and depth plus the midline axis are shared by all symbol kinds. Only
            // the width differs between them.
            final float[] dims = FontMetricsUtil.getFontHeightAndDepth(myFont);
            final float axis = FontMetricsUtil.midLine(myFont);
            if ("cdot".equals(string)) {
                // A cdot is as wide as an asterisk. belongsto is as wide as a digit zero.
                final float width = FontMetricsUtil.getGlyphsWidth("*", myFont);
                metrics = new Metrics(width, dims[0], dims[1], axis);
            } else if ("belongsto".equals(string)) {
                final float width = FontMetricsUtil.getGlyphsWidth("0", myFont);
                metrics = new Metrics(width, dims[0], dims[1], axis);
            } else if ("cup".equals(string)) {
                final float width = FontMetricsUtil.getGlyphsWidth("0", myFont);
                // The cup is twice the width of a digit zero. An unknown symbol name gets zero
                // width, since it is drawn as background only.
                metrics = new Metrics(2.0f * width, dims[0], dims[1], axis);
            } else {
                metrics = new Metrics(0.0f, dims[0], dims[1], axis);
            }
        }
    }
}
