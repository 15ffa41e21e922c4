/*
 * Lays out child blocks horizontally with a root sign drawn to their left and a bar over them. The
 * format is wrapped once as a SqrtFormat. The view is cached per render target. computeInsets
 * sizes the space for the sign from the SqrtFormat's thickness, spacing and size factors.
 * drawDecoration then draws the sign as connected line segments inside the clip rectangle that
 * BlockDecoratorView.paint passes in.
 */
package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import tex.Visitor;
import tex.tree.Locator;

/**
 * Square root decorator.
 */
public class SqrtDecorator extends rus.sketchpad.gui.text.flavours.text.structure.decorators.BlockDecorator {

    /**
     * The inherited format is wrapped once, so getFormat returns the same SqrtFormat object on
     * every call.
     */
    private final SqrtFormat format3 = SqrtFormat.wrap3(format);

    public SqrtDecorator(final List blocks) {
        super(blocks);
    }

    @Override
    public SqrtFormat getFormat() {
        return format3;
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.sqrt(this);
    }

    @Override
    public Locator getView(final RenderTarget target) {
        BlockContainer.ContainerRenderer view =
                (BlockContainer.ContainerRenderer) renderCache.get(target);
        // The first request for a target creates the view and stores it. Later requests reuse it.
        if (null == view) {
            view = new SqrtView(this, target);
            renderCache.put(target, view);
        }

        return view;
    }

    @Override
    public String toString() {
        return "sqrt[" + blocks.size() + " blocks]";
    }

    /**
     * AWT view.
     */
    private static class SqrtView extends rus.sketchpad.gui.text.flavours.text.structure.decorators.BlockDecorator.BlockDecoratorView {

        public SqrtView(final SqrtDecorator container1,
                        final RenderTarget target) {
            super(container1, target);
        }

        @Override
        protected void drawDecoration(final Graphics2D g, final Rectangle clip) {
            final SqrtFormat myFF = SqrtFormat.wrap3(locator.overrideFormat(container,
                    ((SqrtDecorator) container).format));
            final Metrics base = getBaseMetrics();
            g.setStroke(myFF.createStroke());
            g.setColor(myFF.getFgColour());
            final int xStart = clip.x;
            // The stem starts at the children's baseline level, raised by the hat height.
            final int yStart = clip.y
                    + (int) (base.height + verticalInsets[0] - myFF.getHatHeight());
            // This difference removes the spacing and leaves the sign's own width: min + growth ×
            // (max - min) from computeInsets.
            final int xHatStart = (int) (horizontalInsets[0] - horizontalInsets[1]);
            //x offset of the bottom of the hook, moving right as the box gets taller than wide
            final double ratio = clip.height / (double) clip.width;
            // atan(r² / 9) / π + 0.5 stays between 0.5 and 1. For example, a ratio of 3 gives
            // atan(1) = π/4, so 0.75, and with a sign width of 20 the hook bottom falls at 15.
            final double atan = Math.atan(Math.pow(ratio, 2.0) / 9.0);
            final double piecewiseIntegral = 0.5 + 1.0 / Math.PI * atan;
            final int polyIntegral =
                    (int) (xHatStart * piecewiseIntegral);

            //stem part
            g.drawLine(xStart,
                    yStart + xHatStart / 18,
                    xStart + xHatStart / 3,
                    yStart
            );
            //hook up
            g.drawLine(xStart + xHatStart / 3,
                    yStart,
                    xStart + polyIntegral,
                    clip.y + clip.height - 1
            );
            //slanted part
            g.drawLine(xStart + polyIntegral,
                    clip.y + clip.height - 1,
                    xStart + xHatStart,
                    clip.y + (int) (myFF.getThickness())
            );
            //hat part
            g.drawLine(xStart + xHatStart,
                    clip.y + (int) (myFF.getThickness()),
                    xStart + (int) base.width
                            + (int) (horizontalInsets[0] + horizontalInsets[1]),
                    clip.y + (int) (myFF.getThickness())
            );

        }

        /**
         * Computes the per-side insets that make room for the root sign and its bar.
         */
        @Override
        protected void computeInsets() {
            // The format is resolved through the locator's override, matching the one
            // drawDecoration uses.
            final SqrtFormat myFF = SqrtFormat.wrap3(locator.overrideFormat(container,
                    ((SqrtDecorator) container).format));
            //the hat sits 3 * thickness above the contents
            final float height = super.getMetrics().height + myFF.getThickness() * 4;
            // The top inset of 3 × thickness leaves room above the content for the bar. The bottom
            // inset is a single thickness, and together they make up the 4 × thickness added to
            // the height above.
            verticalInsets[0] = myFF.getThickness() * 3;
            verticalInsets[1] = myFF.getThickness();
            final float min = myFF.getMinimumSizeFactor();
            final float max = myFF.getMaximumSizeFactor();
            // The growth factor uses the squared ratio of height to font size. For example, a
            // height equal to the font size gives atan(1) × 2/π = 0.5, so with min 2 and max 6 the
            // left inset is 4 plus the spacing.
            final double growthFactor =
                    Math.atan(Math.pow((double) height / myFF.getFont().getSize(), 2.0)) * 2.0 / Math.PI;
            // The left inset is min plus growth times (max - min), plus spacing. Scaling atan by
            // 2/pi keeps the growth below 1, so the inset stays within max.
            horizontalInsets[0] = min + (float) (growthFactor * (max - min))
                    + myFF.getHSpace();
            // The right inset is spacing only, so subtracting it from the left inset yields the
            // sign width used in drawDecoration.
            horizontalInsets[1] = myFF.getHSpace();
        }

    }

}
