/*
 * Lays a list of child blocks out in a row. The container keeps each child's left, right, top and
 * bottom neighbour links current as children are inserted, replaced, merged or split, and hands
 * out one HorizontalView per render target. The view measures the children left to right and
 * caches their sizes and running x positions. It uses these to place, paint and hit-test the
 * children. Its layout is refreshed lazily, from the first changed child onward, whenever metrics,
 * a position, a cursor or painting is requested.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.RenderHints;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.ScriptStyle;
import tex.EditorBox;
import tex.Visitor;
import tex.tree.AbstractTextBlock;
import tex.tree.Block;
import tex.tree.Element2;
import tex.tree.Indexer;
import tex.tree.Locator;

public class HorizontalBlock extends BlockContainer {

    public HorizontalBlock() {
        this(Collections.EMPTY_LIST, true);
    }

    public HorizontalBlock(List blocks, boolean initialized) {
        super(blocks, initialized);
        // An uninitialized row built from no blocks gets a single placeholder, so it still has a
        // first and last child to carry the cursor; an initialized empty row stays empty.
        if (blocks.isEmpty()) {
            if (!initialized) {
                Placeholder placeholder = new Placeholder();
                placeholder.getFormat().setScriptStyle(ScriptStyle.D);
                this.blocks.add(placeholder);
                placeholder.setContainer(this);
            }
        }
        // Chains the children to one another, with nothing linked before the first child or after
        // the last.
        linkHorizontal(this.blocks, null, null);
    }

    public HorizontalBlock(Element2 structure, boolean initialized) {
        this(Collections.singletonList(structure), initialized);
    }

    /**
     * Only the first child gets the left neighbour and only the last child gets the right one,
     * because inner children are linked to each other.
     */
    @Override
    public void setAdjacentLeftBlock(Block block) {
        ((Block) blocks.get(0)).setAdjacentLeftBlock(block);
    }

    @Override
    public void setAdjacentRightBlock(Block block) {
        ((Block) blocks.get(blocks.size() - 1)).setAdjacentRightBlock(block);
    }

    /**
     * Every child sits directly under or over the same outside block, so each child is given the
     * top link, and likewise the bottom link below.
     */
    @Override
    public void setAdjacentTopBlock(Block block) {
        for (Iterator iter = blocks.iterator(); iter.hasNext();) {
            Block blocklet = (Block) iter.next();
            blocklet.setAdjacentTopBlock(block);
        }
    }

    @Override
    public void setAdjacentBottomBlock(Block block) {
        for (Iterator iter = blocks.iterator(); iter.hasNext();) {
            Block blocklet = (Block) iter.next();
            blocklet.setAdjacentBottomBlock(block);
        }
    }

    public EditorBox getStartPosition() {
        return (EditorBox) ((Block) blocks.get(0)).getStartPosition();
    }

    public EditorBox getEndPosition() {
        return (EditorBox) ((Block) blocks.get(blocks.size() - 1)).getEndPosition();
    }

    /**
     * Inserts the blocks in the list before oldBlock.
     */
    public void insertBefore(List blocks, Block oldBlock) {
        insertBlocks(blocks, oldBlock, true);
    }

    /**
     * Inserts the blocks in the list after oldBlock.
     */
    public void insertAfter(List blocks, Block oldBlock) {
        insertBlocks(blocks, oldBlock, false);
    }

    @Override
    protected void insertBlocks(List blocks, Block pivot, boolean left) {
        if (blocks.isEmpty()) return;
        // The blocks actually inserted come from wrapWithSpacers, so the run linked below may
        // differ from the list passed in.
        List insertables = wrapWithSpacers(blocks, pivot);
        Block previousBlock;
        Block nextBlock;
        // Neighbours are read before super.insertBlocks runs, so they are pivot's neighbours from
        // before the insertion, and the new run is linked between them; inserting left of B in the
        // row A, B links A to the run and the run to B.
        if (left) {
            previousBlock = pivot.getLeftBlock();
            nextBlock = pivot;
        } else {
            previousBlock = pivot;
            nextBlock = pivot.getRightBlock();
        }
        super.insertBlocks(insertables, pivot, left);
        linkHorizontal(insertables, previousBlock, nextBlock);
    }

    @Override
    public void replaceBlock(Block oldBlock, Block newBlock) {
        super.replaceBlock(oldBlock, newBlock);
        // The links still held by oldBlock give the neighbours the replacement is joined to.
        linkHorizontal(Collections.singletonList(newBlock), oldBlock.getLeftBlock(), oldBlock.getRightBlock());
    }

    @Override
    public void coalesceBlocks(List fragmentBlocks, Block joinedBlock) {
        super.coalesceBlocks(fragmentBlocks, joinedBlock);
        // The outer neighbours of the merged run are read from its first and last fragments, after
        // the superclass has done the merge.
        Block previousBlock = ((Block) fragmentBlocks.get(0)).getLeftBlock();
        Block nextBlock = ((Block) fragmentBlocks.get(fragmentBlocks.size() - 1)).getRightBlock();
        linkHorizontal(Collections.singletonList(joinedBlock), previousBlock, nextBlock);
    }

    @Override
    public void splitBlock(Block joinedBlock, List fragmentBlocks) {
        super.splitBlock(joinedBlock, fragmentBlocks);
        // The fragments are chained together and joined to the neighbours the whole block had.
        linkHorizontal(fragmentBlocks, joinedBlock.getLeftBlock(), joinedBlock.getRightBlock());
    }

    public void accept(Visitor visitor) {
        visitor.hbox(this);
    }

    public Locator getView(RenderTarget context) {
        // One view per render target, built on first request and reused afterwards.
        ContainerRenderer view = (ContainerRenderer) renderCache.get(context);
        if (null == view) {
            view = new HorizontalView(this, context);
            renderCache.put(context, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "hbox[" + blocks.size() + " blocks]";
    }

    public static class HorizontalView extends ContainerRenderer {

        /**
         * cellMetrics[i] holds child i's measured size; positions has one more entry, with
         * positions[i] as child i's left x and the last entry as the row's total width, so widths
         * 10, 5, 7 give 0, 10, 15, 22.
         */
        protected Element2.Metrics[] cellMetrics = new Element2.Metrics[0];
        protected float[] positions = new float[0];

        protected float width;
        protected float height;
        protected float ascent;
        protected float descent;

        /**
         * Shared hint set handed to a child whose right neighbour is text starting with a space.
         */
        private static final RenderHints textHints = new RenderHints();

        static {
            textHints.putHint(RenderHints.SECONDARY_HINT, true);
        }

        public HorizontalView(HorizontalBlock container, RenderTarget context) {
            super(container, context);
        }

        public Element2.Metrics getMetrics() {
            refreshLayout();
            return new Element2.Metrics(width, height, ascent, descent);
        }

        public Element2.Point2 locate(Element2 child) {
            refreshLayout();
            // The child sits at its cached x, and y is always 0 relative to the row.
            return new Element2.Point2(positions[indexOfBlock(child)], 0);
        }

        public TextCursor cursorAt(Element2.Point2 mousePoint) {
            refreshLayout();
            // Test for text cursor at start:
            if (mousePoint.x <= positions[0]) {
                // A point at or left of the first child's start goes to the first child at its own
                // x of 0.
                Block block = (Block) container.blocks.get(0);
                Element2.Point2 subpoint = new Element2.Point2(0, mousePoint.y);
                return block.getView(context).cursorAt(subpoint);
            }
            for (int i = 0; i < cellMetrics.length; ++i) {
                // Both bounds are inclusive, so a point on a shared edge goes to the left child;
                // with positions 0, 10, 15, an x of 12 reaches child 1 at sub-x 2.
                if ((positions[i] <= mousePoint.x) && (positions[i] + cellMetrics[i].width >= mousePoint.x)) {
                    Block block = (Block) container.blocks.get(i);
                    // Shifting y by the row height minus the child's height converts the point to
                    // the child's frame, since paint places each child that far below the row's
                    // top.
                    Element2.Point2 subpoint = new Element2.Point2(mousePoint.x - positions[i], mousePoint.y - (height - cellMetrics[i].height));
                    return block.getView(context).cursorAt(subpoint);
                }
            }
            // A point past every child goes to the last child at its right edge.
            Block block = (Block) container.blocks.get(cellMetrics.length - 1);
            Element2.Point2 subpoint = new Element2.Point2(cellMetrics[cellMetrics.length - 1].width, mousePoint.y);
            return block.getView(context).cursorAt(subpoint);
        }

        protected boolean refreshLayout() {
            // A negative cacheIndex means the layout is current and nothing is recomputed;
            // otherwise it is the first child whose size may have changed.
            if (cacheIndex < 0) return false;
            int numBlocks = container.blocks.size();
            // Update size
            if (numBlocks != cellMetrics.length) {
                // Resizing keeps the old leading entries, so children before cacheIndex keep their
                // measurements and only the rest are redone.
                Element2.Metrics[] newCellMetrics = new Element2.Metrics[numBlocks];
                System.arraycopy(cellMetrics, 0, newCellMetrics, 0, Math.min(cellMetrics.length, numBlocks));
                cellMetrics = newCellMetrics;
            }
            if (1 + numBlocks != positions.length) {
                float[] newPositions = new float[1 + numBlocks];
                System.arraycopy(positions, 0, newPositions, 0, Math.min(positions.length, 1 + numBlocks));
                positions = newPositions;
            }
            // Iterate on changed cells:
            int size = container.blocks.size();
            positions[0] = 0;
            // Each recomputed child's x follows from its left neighbour's, so a change to child k
            // moves every later child.
            for (int i = cacheIndex; i < size; ++i) {
                Indexer block = ((Block) container.blocks.get(i)).getView(context);
                boolean followedBySpace = false;
                if ((i != size - 1) &&
                        container.blocks.get(i + 1) instanceof AbstractTextBlock &&
                        ((AbstractTextBlock) container.blocks.get(i + 1)).getString().startsWith(" ")) {
                    followedBySpace = true;
                }
                // On this pass the hint is only ever set, never removed.
                if (followedBySpace) block.setHints(textHints);
                Element2.Metrics blockMetrics = block.getMetrics();
                cellMetrics[i] = blockMetrics;
                positions[i + 1] = positions[i] + blockMetrics.width;
            }
            descent = 0;
            ascent = 0;
            height = 0;
            width = 0;
            // Width sums all children, while height and ascent each take the largest child value.
            for (Element2.Metrics metrics : cellMetrics) {
                width += metrics.width;
                if (height < metrics.height) height = metrics.height;
                if (ascent < metrics.ascent) ascent = metrics.ascent;
            }
            // A trailing placeholder does not set the row's descent; the child before it does.
            if (container.blocks.size() >= 2 && container.blocks.get(
                    container.blocks.size() - 1) instanceof Placeholder) {
                descent = cellMetrics[cellMetrics.length - 2].descent;
            } else {
                descent = cellMetrics[cellMetrics.length - 1].descent;
            }
            cacheIndex = -1;
            return true;
        }

        @Override
        public void paint(Graphics2D g, Rectangle allocation) {
            refreshLayout();
            // The background colour comes from the block's format as overridden by the render
            // target, and it fills the whole allocation before any child paints.
            ColourFormat format = ColourFormat.ofColour(context.overrideFormat(container, ((HorizontalBlock) container).format));
            g.setBackground(format.getBgColour());
            g.setColor(format.getBgColour());
            g.fill(allocation);
            for (int i = 0; i < container.blocks.size(); ++i) {
                int y = (int) height;
                // Each child's top sits at the row height minus its own height, so all children
                // share one line at y equal to the row height; the clip extends the child's ascent
                // below that line.
                Rectangle clipRect = new Rectangle(allocation.x + (int) positions[i], allocation.y + y - (int) cellMetrics[i].height, (int) cellMetrics[i].width, (int) (cellMetrics[i].height + cellMetrics[i].ascent));
                ((Block) container.blocks.get(i)).getView(context).paint(g, clipRect);
            }
            // The superclass paints after the children, so whatever it draws lands on top of them.
            super.paint(g, allocation);
        }

    }

}
