package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.format.Format2;
import tex.Visitor;
import tex.tree.Element2.Metrics;
import tex.tree.Locator;

/**
 * <code>BracketsDecorator</code> is a model element that represents some
 * decoration drawn inside brackets, parentheses or another matching delimiters.
 *
 * @see BlockDecorator
 */
public class BracketsDecorator extends BlockDecorator {

    /**
     * Constructs a <code>BracketsDecorator</code> decorating the specified
     * blocks.
     *
     * @param blocks the blocks to decorate.
     */
    public BracketsDecorator(final List blocks) {
        super(blocks);
    }

    /**
     * Built once per instance from format; drawing and layout re-resolve the format through
     * FormatResolver instead.
     */
    private final BracketsDecorator2 format5;

    {
        format5 = BracketsDecorator2.of(format);
    }

    @Override
    public BracketsDecorator2 getFormat() {
        return format5;
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.brackets(this);
    }

    @Override
    public Locator getView(final RenderTarget target) {
        BlockContainer.ContainerRenderer view = (BlockContainer.ContainerRenderer) renderCache.get(target);

        if (null == view) {
            // Cached per render target, so each target lays out and paints with its own view.
            view = new BracketsBlock(this, target);
            renderCache.put(target, view);
        }

        return view;
    }

    @Override
    public String toString() {
        return "brackets[" + blocks.size() + " blocks]";
    }

    /**
     * Inner decorator subclass that provides the view of the decoration for
     * rendering on a particular render target.
     */
    private static class BracketsBlock extends BlockDecoratorView {

        /**
         * Creates a view of the decorator element to render on the specified
         * target.
         *
         * @param base the <code>BracketsDecorator</code> to render.
         * @param target the render target.
         */
        public BracketsBlock(final BracketsDecorator base, final RenderTarget target) {
            super(base, target);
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
            // Resolved on every draw so overrides of the container's format apply to the brackets.
            final Format2 format = locator.overrideFormat(container, ((BracketsDecorator) container).format);
            final BracketsDecorator2 deco = BracketsDecorator2.of(format);

            // The pen must be set before the hint is changed and the shapes drawn, since every
            // draw method below relies on the stroke and colour set here.
            setupPen(g2);

            // The previous stroke-control hint is restored in the finally block, so the
            // pure-stroke setting never leaks into later painting even when drawing throws.
            final Object savedControl = g2.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            
            try {

                // draw the delimeters
                if ("(".equals(deco.getLeftSymbol())) {
                    drawOpenParen(g2, bounds);
                } else if ("{".equals(deco.getLeftSymbol())) {
                    drawOpenBrace(g2, bounds);
                } else if ("[".equals(deco.getLeftSymbol())) {
                    drawOpenBracket(g2, bounds);
                } else if ("|".equals(deco.getLeftSymbol())) {
                    drawOpenBar(g2, bounds);
                } else if ("<".equals(deco.getLeftSymbol())) {
                    drawOpenAngle(g2, bounds);
                }

                if (")".equals(deco.getRightSymbol())) {
                    drawCloseParen(g2, bounds);
                } else if ("}".equals(deco.getRightSymbol())) {
                    drawCloseBrace(g2, bounds);
                } else if ("]".equals(deco.getRightSymbol())) {
                    drawCloseBracket(g2, bounds);
                } else if ("|".equals(deco.getRightSymbol())) {
                    drawCloseBar(g2, bounds);
                } else if (">".equals(deco.getRightSymbol())) {
                    drawCloseAngle(g2, bounds);
                }
            } finally {
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, savedControl);
            }
        }

        /**
         * Configure the <code>Graphics2D</code> pen to draw the brackets.
         *
         * @param g2 the <code>Graphics2D</code> context.
         */
        private void setupPen(final Graphics2D g2) {
            final Format2 format = locator.overrideFormat(container, ((BracketsDecorator) container).format);
            final BracketsDecorator2 deco = BracketsDecorator2.of(format);
            // Stroke width is derived from the base metrics' height plus ascent, the same quantity
            // that sets the bracket width in computeInsets, so the pen scales with the bracket.
            final Metrics metrics = getBaseMetrics();

            g2.setStroke(deco.createStroke(metrics.height + metrics.ascent ));
            g2.setColor(deco.getFgColour());
        }

        /**
         * Draw an open parenthesis.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawOpenParen(final Graphics2D g2, final Rectangle bounds) {
            final GeneralPath curve = new GeneralPath();
            final float insetLeft = horizontalInsets[0];

            // Each half of the parenthesis starts at mid-height, half the left inset in, and
            // curves out to four fifths of the inset near the top or bottom, leaving a twentieth
            // of the height as margin. With inset 10 and height 100 the top half runs from (5, 50)
            // to (8, 5).
            curve.moveTo(bounds.x + insetLeft/2.0f, bounds.y+bounds.height/2);
            curve.quadTo(bounds.x+insetLeft/2.0f, bounds.y+bounds.height/10,
                    (float)( bounds.x + 4.0*insetLeft/5.0) ,bounds.y+bounds.height/20);
            // moveTo starts a separate subpath, so the two halves are drawn as independent curves
            // joined only at the middle.
            curve.moveTo(bounds.x + insetLeft/2.0f, bounds.y+ bounds.height/2);
            curve.quadTo(bounds.x+insetLeft/2.0f, bounds.y+bounds.height-bounds.height/10,
                    (float)( bounds.x + 4.0*insetLeft/5.0) ,bounds.y+bounds.height-bounds.height/20);
            g2.draw(curve);
        }

        /**
         * Draw a closing parenthesis.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawCloseParen(final Graphics2D g2, final Rectangle bounds) {
            final GeneralPath curve = new GeneralPath();
            final float insetRight = horizontalInsets[1];

            curve.moveTo(bounds.x+ bounds.width - insetRight / 2.0f, bounds.y+bounds.height/2);
            // Mirror of the open parenthesis measured from the right edge; here insetRight/2 is
            // float division because insetRight is a float.
            curve.quadTo(bounds.x + bounds.width -insetRight/2, bounds.y+bounds.height/10,
                  bounds.x + bounds.width - 4*insetRight/5, bounds.y+bounds.height/20);
            curve.moveTo(bounds.x + bounds.width - insetRight / 2.0f, bounds.y+ bounds.height/2);
            curve.quadTo(bounds.x + bounds.width -insetRight/2, bounds.y + bounds.height-bounds.height/10,
                   bounds.x + bounds.width - 4*insetRight/5, bounds.y+bounds.height-bounds.height/20);
            g2.draw(curve);
        }

        /**
         * Draw an open brace.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawOpenBrace(final Graphics2D g2, final Rectangle bounds) {
            final GeneralPath curve = new GeneralPath();

            // Four quarter curves: the top and bottom arms end at two thirds of the inset, and the
            // two middle pieces meet at one third of the inset at mid-height, which makes the
            // point of the brace.
            curve.moveTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+bounds.height/4);
            curve.quadTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+bounds.height/20,
                    bounds.x+2*horizontalInsets[0]/3.0f,bounds.y+bounds.height/20);
            curve.moveTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+ bounds.height/4);
            curve.quadTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+bounds.height/2,
                    bounds.x+horizontalInsets[0]/3.0f,bounds.y+bounds.height/2);
            curve.moveTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+3*bounds.height/4);
            curve.quadTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+19*bounds.height/20,
                    bounds.x+2*horizontalInsets[0]/3.0f,bounds.y+19*bounds.height/20);
            curve.moveTo(bounds.x+horizontalInsets[0]/2.0f, bounds.y+3*bounds.height/4);
            curve.quadTo(bounds.x+horizontalInsets[0]/2.0f,(float)( bounds.y+bounds.height/2.0),
                    bounds.x+horizontalInsets[0]/3.0f,bounds.y+bounds.height/2);
            g2.draw(curve);
        }

        /**
         * Draw a close brace.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawCloseBrace(final Graphics2D g2, final Rectangle bounds) {
            final GeneralPath curve = new GeneralPath();

            curve.moveTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+bounds.height/4);
            curve.quadTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+bounds.height/20,
                    bounds.x+bounds.width-2*horizontalInsets[1]/3.0f,bounds.y+bounds.height/20);
            curve.moveTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+ bounds.height/4);
            curve.quadTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+bounds.height/2,
                    bounds.x+bounds.width-horizontalInsets[1]/3.0f,bounds.y+bounds.height/2);
            curve.moveTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+3*bounds.height/4);
            curve.quadTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+19*bounds.height/20,
                    bounds.x+bounds.width-2*horizontalInsets[1]/3.0f,bounds.y+19*bounds.height/20);
            curve.moveTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f, bounds.y+3*bounds.height/4);
            curve.quadTo(bounds.x+bounds.width-horizontalInsets[1]/2.0f,bounds.y+bounds.height/2,
                    bounds.x+bounds.width-horizontalInsets[1]/3.0f,bounds.y+bounds.height/2);
            g2.draw(curve);
        }

        /**
         * Draw an open bracket.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawOpenBracket(final Graphics2D g2, final Rectangle bounds) {
            // The vertical stroke sits halfway into the inset, and the top and bottom serifs reach
            // to the inner edge of the inset. The int casts truncate, so an inset of 7.5 puts the
            // stroke at 3 pixels.
            g2.drawLine(bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y,
                    bounds.x + (int) (horizontalInsets[0]), bounds.y);
            g2.drawLine(bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y,
                    bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y + bounds.height);
            g2.drawLine(bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y + bounds.height,
                    bounds.x + (int) (horizontalInsets[0]), bounds.y + bounds.height);
        }

        /**
         * Draw a closing bracket.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawCloseBracket(final Graphics2D g2, final Rectangle bounds) {
            g2.drawLine(bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y,
                    bounds.x + bounds.width - (int) (horizontalInsets[1]), bounds.y);
            g2.drawLine(bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y,
                    bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y + bounds.height);
            g2.drawLine(bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y + bounds.height,
                    bounds.x + bounds.width - (int) (horizontalInsets[1]), bounds.y + bounds.height);
        }

        /**
         * Draw an open bar.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawOpenBar(final Graphics2D g2, final Rectangle bounds) {
            g2.drawLine(bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y,
                    bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y + bounds.height);
        }

        /**
         * Draw a closing bar.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawCloseBar(final Graphics2D g2, final Rectangle bounds) {
            g2.drawLine(bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y,
                    bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y + bounds.height);
        }

        /**
         * Draw an open angle bracket.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawOpenAngle(final Graphics2D g2, final Rectangle bounds) {
            // The point sits at half the inset and mid-height, and both arms reach the inner edge
            // of the inset at the top and bottom of the box.
            g2.drawLine(bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y + bounds.height / 2,
                    bounds.x + (int) (horizontalInsets[0]), bounds.y);
            g2.drawLine(bounds.x + (int) (horizontalInsets[0] / 2.0f), bounds.y + bounds.height / 2,
                    bounds.x + (int) (horizontalInsets[0]), bounds.y + bounds.height);
        }

        /**
         * Draw a closing angle bracket.
         *
         * @param g2 the <code>Graphics2D</code> context.
         * @param bounds the full bounding box of the container. The decoration
         * shall be outlined inside this box.
         */
        private void drawCloseAngle(final Graphics2D g2, final Rectangle bounds) {
            g2.drawLine(bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y + bounds.height / 2,
                    bounds.x + bounds.width - (int) (horizontalInsets[1]), bounds.y);
            g2.drawLine(bounds.x + bounds.width - (int) (horizontalInsets[1] / 2.0f), bounds.y + bounds.height / 2,
                    bounds.x + bounds.width - (int) (horizontalInsets[1]), bounds.y + bounds.height);
        }

        /**
         * Compute the insets needed to render the decoration.
         */
        @Override
        protected void computeInsets() {
            final Format2 format = locator.overrideFormat(container, ((BracketsDecorator) container).format);
            final BracketsDecorator2 deco = BracketsDecorator2.of(format);
            final Metrics metrics = getBaseMetrics();
            // Clamped at zero so a box with more descent than height cannot yield a negative
            // height above the baseline.
            float height = Math.max(metrics.height - metrics.descent, 0);
            float shiftedHeight = metrics.ascent + metrics.descent;
            // The taller of the two measures is scaled by the size factor, so the brackets cover
            // both the part above the baseline and the full ascent plus descent.
            float bracketsHeight = deco.applySizeFactor(Math.max(height, shiftedHeight));
            // The bracket width comes from the same quantity used for the pen width in setupPen.
            // With height 20 and ascent 15 the width is 35, so a parenthesis takes an inset of
            // 17.5 and a square bracket 8.75.
            float bracketsWidth = metrics.height + metrics.ascent;

            // index 0 is the left inset, index 1 the right one
            if ("(".equals(deco.getLeftSymbol())) {
                horizontalInsets[0] = bracketsWidth / 2.0f;
            } else if ("{".equals(deco.getLeftSymbol())) {
                horizontalInsets[0] = bracketsWidth/2.0f;
            } else if ("[".equals(deco.getLeftSymbol())) {
                horizontalInsets[0] = bracketsWidth / 4.0f;
            } else if ("<".equals(deco.getLeftSymbol())) {
                horizontalInsets[0] = bracketsWidth/2.0f;
            } else if ("|".equals(deco.getLeftSymbol())) {
                horizontalInsets[0] = bracketsWidth / 4.0f;
            }

            if (")".equals(deco.getRightSymbol())) {
                horizontalInsets[1] = bracketsWidth / 2.0f;
            } else if ("}".equals(deco.getRightSymbol())) {
                horizontalInsets[1] = bracketsWidth/2.0f;
            } else if ("]".equals(deco.getRightSymbol())) {
                horizontalInsets[1] = bracketsWidth / 4.0f;
            } else if (">".equals(deco.getRightSymbol())) {
                horizontalInsets[1] = bracketsWidth/2.0f;
            } else if ("|".equals(deco.getRightSymbol())) {
                horizontalInsets[1] = bracketsWidth / 4.0f;
            }

            // index 0 is the top inset, index 1 the bottom one
            verticalInsets[0] = bracketsHeight - height;
            verticalInsets[1] = bracketsHeight - shiftedHeight;
        }
    }
}
