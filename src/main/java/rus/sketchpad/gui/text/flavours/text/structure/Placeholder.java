/*
 * Text block standing for an unfilled slot. An empty placeholder holds no text, while a non-empty
 * one shows "?" and is painted with a red outline. Typing text or inserting blocks replaces the
 * placeholder instead of editing it, and merging with an adjacent text block drops it.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.format.FontFormat;
import tex.Visitor;
import tex.tree.Block;
import tex.tree.Indexer;

public class Placeholder extends TextBlock {
    private final boolean empty;
    private final String id;

    public Placeholder() {
        // Defaults to an empty placeholder with no id.
        this(true, null);
    }

    public Placeholder(final boolean empty, final String id) {
        super(empty ? "" : "?");
        this.empty = empty;
        this.id = id;
    }

    @Override
    public void insertText(final int position, final String text) {
        // The position is ignored. A new empty TextBlock copies this placeholder's format and
        // takes its place, and the text goes in at 0, so typing "x" into a "?" placeholder gives
        // "x" rather than "x?".
        TextBlock leftBlock = new TextBlock("", this);
        frame.replace(this, leftBlock);
        leftBlock.insertText(0, text);
    }

    @Override
    public void insertBlocks(final int position, final List blocks) {
        // The position is ignored here as well. The blocks take the placeholder's place, and
        // inserting them before the removal keeps the placeholder available as the anchor.
        frame.insertBefore(blocks, this);
        frame.remove(this);
    }

    @Override
    public boolean mergeWithPrevious() {
        final Block rightBlock = getRightBlock();
        // The merge happens only when the right neighbour is text in the same container, and then
        // the pair is replaced by that neighbour alone, so the placeholder disappears.
        if ((rightBlock instanceof Placeholder || rightBlock instanceof TextBlock) && rightBlock.getContainer() == frame) {
            frame.replace(Arrays.asList(this, rightBlock), rightBlock);
            return true;
        }
        return false;
    }

    @Override
    public boolean mergeWithNext() {
        final Block leftBlock = getLeftBlock();
        if ((leftBlock instanceof Placeholder || leftBlock instanceof TextBlock) && leftBlock.getContainer() == frame) {
            // The same rule is applied to the left neighbour: the pair is replaced by the left
            // block.
            frame.replace(Arrays.asList(leftBlock, this), leftBlock);
            return true;
        }
        return false;
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.placeholder(this);
    }

    public boolean empty() {
        return empty;
    }

    public String id() {
        return id;
    }

    @Override
    public Indexer getView(final RenderTarget factory) {
        Indexer view = (Indexer) renderCache.get(factory);
        if (null == view) {
            view = new PlaceholderView(this, factory);
            renderCache.put(factory, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "text element holder";
    }

    private class PlaceholderView extends TextBlockView {
        public PlaceholderView(final Placeholder model, final RenderTarget locator) {
            super(model, locator);
        }

        @Override
        public void paint(final Graphics2D output, final Rectangle bounds) {
            super.paint(output, bounds);

            // Only non-empty placeholders get a red rectangle drawn around their bounds, using the
            // stroke from the overridden format.
            if (!empty) {
                output.setColor(Color.RED);
                output.setStroke(FontFormat.wrap(locator.overrideFormat(model, model.getFormat())).createStroke());
                output.draw(bounds);
            }
        }
    }
}
