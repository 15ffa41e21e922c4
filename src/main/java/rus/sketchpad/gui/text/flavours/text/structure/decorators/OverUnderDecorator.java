package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.List;

import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.format.Format2;
import tex.Visitor;
import tex.tree.Locator;

/**
 * <code>OverUnderDecorator</code> is a model element that represents some
 * decoration drawn under or over one or more elements of the model.
 *
 * @see BlockDecorator
 */
public class OverUnderDecorator extends BlockDecorator {

    /**
     * Constructs an <code>OverUnderDecorator</code> decorating the specified
     * blocks.
     *
     * @param blocks the blocks to decorate.
     */
    public OverUnderDecorator(final List blocks) {
        super(blocks);
    }

    /**
     * Built once per instance from format and returned by getFormat(); the drawing code
     * re-reads the format through FormatResolver instead, so overrides applied there never reach
     * this field.
     */
    private final DecorationFormat format4;

    {
        format4 = DecorationFormat.wrap2(format);
    }

    @Override
    public DecorationFormat getFormat() {
        return format4;
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.overUnder(this);
    }

    @Override
    public Locator getView(final RenderTarget target) {
        // One view is cached per render target, so asking again for the same target returns the
        // same renderer and its computed insets.
        BlockContainer.ContainerRenderer view = (BlockContainer.ContainerRenderer) renderCache.get(target);

        if (null == view) {
            view = new OverUnderBlock(target);
            renderCache.put(target, view);
        }

        return view;
    }

    @Override
    public String toString() {
        // Wraps the raw format on every call, so the name reflects the local format, not any
        // override resolved for drawing.
        final DecorationFormat format = DecorationFormat.wrap2(this.format);
        String name = format.isOver() ? "over" : "under";

        // The decoration name is lower-cased and appended directly, for example an over line gives
        // "overline".
        name += format.getDecoration().name().toLowerCase();

        return name + '[' + blocks.size() + " blocks]";
    }

    private class OverUnderBlock extends BlockDecoratorView {

        public OverUnderBlock(final RenderTarget target) {
            super(OverUnderDecorator.this, target);
        }

        /**
         * Actually draw the decoration.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        @Override
        protected void drawDecoration(final Graphics2D g2, final Rectangle bounds) {
            // The format is resolved on every draw, so a change to the override takes effect
            // without rebuilding the view.
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final DecorationFormat.Decoration type = deco.getDecoration();
            final boolean top = deco.isOver();

            // Only the over variants exist for HAT and TILDE; asking for either of them under the
            // text throws instead of drawing nothing. A decoration type missing from this switch
            // draws nothing here, but computeInsets throws for it.
            switch (type) {
                case HAT:
                    if (top) {
                        drawHat(g2, bounds);
                    } else {
                        throw new UnsupportedOperationException("Can't draw underhat");
                    }
                    break;
                case TILDE:
                    if (top) {
                        drawTilde(g2, bounds);
                    } else {
                        throw new UnsupportedOperationException("Can't draw undertilde");
                    }
                    break;
                case RIGHTARROW:
                    if (top) {
                        drawRightArrowTop(g2, bounds);
                    } else {
                        drawRightArrowBottom(g2, bounds);
                    }
                    break;
                case LEFTARROW:
                    if (top) {
                        drawLeftArrowTop(g2, bounds);
                    } else {
                        drawLeftArrowBottom(g2, bounds);
                    }
                    break;
                case LINE:
                    if (top) {
                        drawLineTop(g2, bounds);
                    } else {
                        drawLineBottom(g2, bounds);
                    }
                    break;
            }
        }

        /**
         * Draw the hat (an elongated <code>^</code>) decoration.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawHat(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            // The pen thickness scales every offset below, so the decoration grows with the font.
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());
            // The two strokes meet at the top centre of the box; their outer ends sit 3
            // thicknesses lower, which matches the 3-thickness top inset set in computeInsets.
            // With thickness 1.5 the drop is (int) 4.5 = 4 pixels.
            g2.drawLine(bounds.x, bounds.y + (int) (3 * thickness),
                    bounds.x + (bounds.width / 2),
                    bounds.y);
            g2.drawLine(bounds.x + bounds.width, bounds.y + (int) (3 * thickness),
                    bounds.x + (bounds.width / 2),
                    bounds.y);
        }

        /**
         * Draw the tilde (an elongated <code>~</code>) decoration.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawTilde(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            final GeneralPath curve = new GeneralPath();

            // Both ends and the middle sit 2 thicknesses down; the first control point lifts the
            // left half to the top edge and the second pushes the right half 3 thicknesses down,
            // giving the wave.
            curve.moveTo(bounds.x,
                    bounds.y + 2 * thickness);
            curve.quadTo(bounds.x + bounds.width / 4,
                    bounds.y,
                    bounds.x + bounds.width / 2,
                    bounds.y + 2 * thickness);
            curve.quadTo(bounds.x + 3 * bounds.width / 4,
                    bounds.y + 3 * thickness,
                    bounds.x + bounds.width,
                    bounds.y + 2 * thickness);
            g2.draw(curve);
        }

        /**
         * Draw the right arrow decoration above some region of text.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawRightArrowTop(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            // The shaft sits 3 thicknesses below the top, inside the 5-thickness inset reserved
            // for arrows, which leaves room for the barbs above and below it.
            final int y = bounds.y + (int) (3 * thickness);
            // The barb spread is at least one pixel, so a very thin pen still shows an arrow head
            // instead of a flat line.
            final int δ = Math.max((int) Math.ceil(thickness), 1);

            g2.drawLine(bounds.x, y,
                    bounds.x + bounds.width, y);
            // The head is two short strokes back from the right end, each 3 thicknesses long
            // horizontally and δ apart vertically from the shaft.
            g2.drawLine(bounds.x + bounds.width, y,
                    bounds.x + bounds.width - (int) (3 * thickness), y - δ);
            g2.drawLine(bounds.x + bounds.width, y,
                    bounds.x + bounds.width - (int) (3 * thickness), y + δ);
        }

        /**
         * Draw the right arrow decoration below some region of text.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawRightArrowBottom(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            // Measured up from the bottom edge, mirroring the top variant so the shaft stays
            // inside the bottom inset.
            final int y = bounds.y + bounds.height - (int) (3 * thickness);
            final int δ = Math.max((int) Math.ceil(thickness), 1);

            g2.drawLine(bounds.x, y,
                    bounds.x + bounds.width, y);
            g2.drawLine(bounds.x + bounds.width, y,
                    bounds.x + bounds.width - (int) (3 * thickness), y - δ);
            g2.drawLine(bounds.x + bounds.width, y,
                    bounds.x + bounds.width - (int) (3 * thickness), y + δ);
        }

        /**
         * Draw the left arrow decoration above some region of text.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawLeftArrowTop(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            final int y = bounds.y + (int) (3 * thickness);
            final int δ = Math.max((int) Math.ceil(thickness), 1);

            g2.drawLine(bounds.x, y,
                    bounds.x + bounds.width, y);
            // The head points left here, so the barbs run from the left end toward the right.
            g2.drawLine(bounds.x, y,
                    bounds.x + (int) (3 * thickness), y - δ);
            g2.drawLine(bounds.x, y,
                    bounds.x + (int) (3 * thickness), y + δ);
        }

        /**
         * Draw the left arrow decoration below some region of text.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawLeftArrowBottom(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            final int y = bounds.y + bounds.height - (int) (3 * thickness);
            final int δ = Math.max((int) Math.ceil(thickness), 1);

            g2.drawLine(bounds.x, y,
                    bounds.x + bounds.width, y);
            g2.drawLine(bounds.x, y,
                    bounds.x + (int) (3 * thickness), y - δ);
            g2.drawLine(bounds.x, y,
                    bounds.x + (int) (3 * thickness), y + δ);
        }

        /**
         * Draw a line above some region of text.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawLineTop(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            final int y = bounds.y + (int) (3 * thickness);

            g2.drawLine(bounds.x, y,
                    bounds.x + bounds.width, y);
        }

        /**
         * Draw a line below some region of text.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawLineBottom(final Graphics2D g2, final Rectangle bounds) {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());

            g2.setStroke(deco.createStroke());

            // 3 thicknesses up from the bottom, matching the 3-thickness bottom inset for LINE.
            final int y = bounds.y + bounds.height - (int) (3 * thickness);

            g2.drawLine(bounds.x, y,
                    bounds.x + bounds.width, y);
        }

        /**
         * Compute the insets needed to render the decoration.
         */
        @Override
        protected void computeInsets() {
            final Format2 format =
                    locator.overrideFormat(OverUnderDecorator.this, OverUnderDecorator.this.format);
            final DecorationFormat deco = DecorationFormat.wrap2(format);
            final float thickness = FontMetricsUtil.minusThickness(deco.getFont());
            float space;

            // The reserved space must cover everything the draw methods paint: 3 thicknesses for
            // the flat shapes, 5 for arrows, whose barbs reach δ beyond the shaft. A new
            // Decoration value needs a case here, otherwise layout throws.
            switch (deco.getDecoration()) {
                case HAT:
                case TILDE:
                case LINE:
                    space = 3 * thickness;
                    break;

                case LEFTARROW:
                case RIGHTARROW:
                    space = 5 * thickness;
                    break;

                default:
                    throw new UnsupportedOperationException("Unknown type of decoration: " + deco.getDecoration());
            }

            // index 0 is the top inset, index 1 the bottom one
            if (deco.isOver()) {
                verticalInsets[0] = space;
                verticalInsets[1] = 0;
            } else {
                verticalInsets[0] = 0;
                verticalInsets[1] = space;
            }

            // This decoration never widens the content, so both horizontal insets stay zero.
            horizontalInsets[1] = 0;
            horizontalInsets[0] = 0;
        }
    }
}
