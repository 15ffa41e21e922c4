/*
 * Base for blocks that draw a decoration, such as a root sign, around a horizontal run of child
 * blocks. Its view lays out the children as a horizontal block and then applies per-side insets
 * that subclasses compute. getMetrics grows the children's metrics by these insets, and getCursor
 * shifts points back by the leading insets before hit-testing. paint fills the background, paints
 * the children offset by the insets, and then calls drawDecoration. The insets are recomputed only
 * when the parent layout reports a refresh.
 */
package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.HorizontalBlock;
import rus.sketchpad.gui.text.format.ColourFormat;
import tex.tree.Locator;

/**
 * Decorators. Used for Sqrt.
 *
 */
public abstract class BlockDecorator extends HorizontalBlock {

    public BlockDecorator(final List blocks1) {
        super(blocks1, true);
    }

    @Override
    public abstract Locator getView(RenderTarget target);

    /**
     * A view of the decorator.
     */
    protected abstract static class BlockDecoratorView extends
            HorizontalBlock.HorizontalView {

        /**
         * Width of the decoration is div[0] + width + div[1].
         */
        protected final transient float[] horizontalInsets = new float[2];

        /**
         * Height of the decoration is div[0] + height + div[1].
         */
        protected final transient float[] verticalInsets = new float[2];

        public BlockDecoratorView(final BlockDecorator container1,
                                  final RenderTarget target) {
            super(container1, target);
        }

        @Override
        public Metrics getMetrics() {
            // Refreshing first keeps the insets in step with the current children before they are
            // added.
            refreshLayout();
            final Metrics base = getBaseMetrics();
            // The width gains both horizontal insets, height gains the first vertical inset and
            // ascent the second, and descent is unchanged. For example, a base width of 20 with
            // insets 3 and 1 gives 24.
            return new Metrics(base.width + horizontalInsets[0]
                    + horizontalInsets[1],
                    base.height + verticalInsets[0],
                    base.ascent + verticalInsets[1],
                    base.descent);
        }

        /**
         * @return metrics of child contents
         */
        protected Metrics getBaseMetrics() {
            return super.getMetrics();
        }

        @Override
        public TextCursor getCursor(final Point2 point) {
            // Subtracting the leading insets gives the child layout coordinates relative to its
            // own origin. For example, x = 10 with a left inset of 4 becomes 6.
            return super.getCursor(new Point2(point.x
                    - horizontalInsets[0],
                    point.y
                            - verticalInsets[0]));
        }

        @Override
        public void paint(final Graphics2D g, final Rectangle clipBounds) {
            refreshLayout();
            final Metrics base = getBaseMetrics();
            final ColourFormat myFF = ColourFormat.ofColour(locator.overrideFormat(container,
                    ((BlockDecorator) container).format));
            g.setBackground(myFF.getBgColour());
            g.setColor(myFF.getBgColour());
            // The background fill covers exactly the clip area.
            g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width,
                    clipBounds.height);
            // The children's top is placed at clip.y + baseline - base.height, which is roughly
            // the top inset. For example, a height of 12.6 and an inset of 3 give a baseline of 15
            // and a top at clip.y + 3.
            final int baseline = (int) (base.height + verticalInsets[0]);
            super.paint(g, new Rectangle(clipBounds.x
                    + (int) horizontalInsets[0],
                    clipBounds.y
                            + baseline
                            - (int) base.height,
                    (int) base.width,
                    (int) (base.height + base.ascent)));
            // The decoration is drawn last, so it lies over both the background and the children.
            drawDecoration(g, clipBounds);
        }

        @Override
        protected boolean refreshLayout() {
            // When the parent layout reports no change, the old insets are kept and false is
            // passed on.
            if (!super.refreshLayout()) {
                return false;
            }
            computeInsets();
            return true;
        }

        /**
         * Draw the decoration at a given place.
         */
        protected abstract void drawDecoration(final Graphics2D g, final Rectangle clip);

        /**
         * Compute insets for decoration (space needed for, ex. hat)
         */
        protected abstract void computeInsets();
    }

}
