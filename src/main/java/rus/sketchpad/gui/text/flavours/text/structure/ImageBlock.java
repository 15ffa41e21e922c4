/*
 * Treats an image as one indivisible text unit whose string is the key for looking the image up in
 * the application's workbook multimedia store. Editing calls either act on the whole unit or put
 * new content into the surrounding frame beside it. Its view loads and measures the image lazily,
 * and paints a selection background behind it when the whole image is selected.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

import rus.sketchpad.global.SketchpadApplication;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.view.renderers.RenderUtils;
import tex.Visitor;
import tex.tree.AbstractTextListener;
import tex.tree.Indexer;
import tex.tree.Element2;
import app.UiUtils;

public class ImageBlock extends TextBlock {

    public ImageBlock(String dataId) {
        super(dataId);
    }

    @Override
    public int length() {
        // The image counts as one character, so offsets 0 and 1 are its left and right edges.
        return 1;
    }

    public String getText() {
        return string;
    }

    @Override
    public void insertText(int offset, String text) {
        // Text never goes inside the image: a new TextBlock goes into the frame before the image
        // for offset 0 and after it for any other offset.
        TextBlock span = new TextBlock(text, this);
        if (0 == offset) {
            frame.insertBefore(span, this);
        } else {
            frame.insertAfter(span, this);
        }
    }

    @Override
    public void insertBlocks(int offset, List blocks) {
        if (0 == offset) {
            frame.insertBefore(blocks, this);
        } else {
            frame.insertAfter(blocks, this);
        }
    }

    @Override
    public void setRange(int startOffset, int endOffset) {
        // Only the whole image can be removed
        if (0 == startOffset && 1 == endOffset) {
            // The block leaves its frame entirely; a partial range such as 0 to 0 reaches the
            // exception below.
            frame.removeBlock(this);
        } else {
            throw new IllegalArgumentException("ImageBlock can not hold text!");
        }
    }

    @Override
    public void applyFormat(Format2 format, int startOffset, int endOffset) {
        // The format is copied only for the full range 0 to 1; any narrower range is ignored.
        if (0 == startOffset && 1 == endOffset) {
            this.format.copyValuesFrom(format);
        }
    }

    @Override
    public boolean mergeWithPrevious() {
        // Returning false here and below keeps the image from being merged with a neighbouring
        // block.
        return false;
    }

    @Override
    public boolean mergeWithNext() {
        return false;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.image(this);
    }

    @Override
    public Indexer getView(RenderTarget target) {
        Indexer view = (Indexer) renderCache.get(target);
        if (null == view) {
            view = new ImageView(target);
            renderCache.put(target, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "image[" + string + "]";
    }

    private class ImageView extends AbstractTextListener {

        private transient Image image;
        private transient Element2.Metrics metrics;

        public ImageView(RenderTarget context) {
            super(ImageBlock.this, context);
        }

        @Override
        public void paint(Graphics2D g, Rectangle allocation) {
            // The selection background is drawn only when the selection covers the whole image,
            // the range 0 to 1.
            int[] selectionRange = context.selectionRange(ImageBlock.this);
            if (null != selectionRange && 0 == selectionRange[0] && 1 == selectionRange[1]) {
                g.setPaint(UiUtils.selectionBackground());
                g.fill(allocation);
            }
            // The image field is filled by ensureMetrics, so the drawn image is the one from the
            // last measurement.
            g.drawImage(image, allocation.x, allocation.y, RenderUtils.NO_OBSERVER);
            super.paint(g, allocation);
        }

        public Element2.Metrics getMetrics() {
            ensureMetrics();
            return metrics;
        }

        public Element2.Point2 getPoint(int offset) {
            // Offset 0 maps to the left edge, and any other offset maps to the right edge.
            return 0 == offset ? new Element2.Point2(0f, 0f) : new Element2.Point2(getMetrics().width, 0f);
        }

        public TextCursor cursorAt(Element2.Point2 mousePoint) {
            // The left half, centre included, maps to the start; for a width of 40, an x of 20
            // gives the start and an x of 21 gives the end.
            return mousePoint.x <= getMetrics().width / 2f ? ImageBlock.this.getStartPosition()
                    : ImageBlock.this.getEndPosition();
        }

        public TextCursor getStartPosition() {
            return ImageBlock.this.getStartPosition();
        }

        public TextCursor getEndPosition() {
            return ImageBlock.this.getEndPosition();
        }

        @Override
        protected void update() {
            // Clearing the metrics makes the next getMetrics reload the image and measure it
            // again.
            metrics = null;
        }

        private void ensureMetrics() {
            if (null != metrics) {
                return;
            }
            image = (Image) SketchpadApplication.getApplication().getWorkbook().getMultimediaStore()
                    .get(ImageBlock.this.string);
            int width = RenderUtils.imageWidth(image);
            int height = RenderUtils.imageHeight(image);
            FontFormat format = FontFormat.wrap(context.overrideFormat(ImageBlock.this, ImageBlock.this.format));
            float baseline = FontMetricsUtil.midLine(format.getFont());
            // Width and height come from the image, ascent is 0, and descent is the mid line of
            // the overriding font.
            metrics = new Element2.Metrics(width, height, 0f, baseline);
        }
    }

}
