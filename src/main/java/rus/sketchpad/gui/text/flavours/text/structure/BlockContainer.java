/*
 * Keeps an ordered list of child blocks for a box-like element, wraps nested containers in
 * BoxToBlockWrapper so every entry is a Block, and points each child back to this container. Each
 * editing method (insert, replace, remove, coalesce, split) changes the list, updates the
 * container links, and then reports the change through fireModification with a matching
 * modification object. When ensureBoundaries is set, the constructor and removeBlock keep a text
 * block or Placeholder at both ends. linkHorizontal and linkVertical set the neighbour pointers
 * between blocks. ContainerRenderer is the base view; it reads the same list to find the start and
 * end positions and child indices.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.editor.modifications.BlockRemoval;
import rus.sketchpad.gui.text.editor.modifications.BlockReplace;
import rus.sketchpad.gui.text.editor.modifications.BlockSplit;
import rus.sketchpad.gui.text.editor.modifications.BlocksCoalesce;
import rus.sketchpad.gui.text.editor.modifications.BlocksInsertion;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.ScriptStyle;
import tex.tree.AbstractContainer;
import tex.tree.Block;
import tex.tree.BlockView;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Element2;

/**
 * Subclasses supply the four setAdjacent methods; this class owns the child list and the
 * modification events.
 */
public abstract class BlockContainer extends AbstractContainer implements tex.Element2 {

    /**
     * Children in order; after construction every entry is a Block, with nested BlockContainers
     * held as BoxToBlockWrapper.
     */
    protected final List blocks;
    /**
     * When true, the first and last entries are kept as TextBlocks; read by ensureBoundaries and
     * removeBlock.
     */
    private final boolean ensureBoundaries;
    /**
     * Caches one view per RenderTarget. ReferenceMap(2, 0, true) holds keys weakly and values
     * strongly, so an entry is dropped once its target is collected. It is transient, so it is not
     * serialized.
     */
    protected final transient Map renderCache;

    protected BlockContainer(List blocks, boolean ensureBoundaries) {
        // Flattening runs first, so a lone compatible nested box gives up its own children instead
        // of becoming a single wrapped child.
        List children = flatten(blocks);

        this.blocks = new ArrayList(children.size());
        this.renderCache = new ReferenceMap(2, 0, true);
        this.ensureBoundaries = ensureBoundaries;

        // Only Blocks and BlockContainers are accepted; any other Element2 throws
        // IllegalArgumentException and construction fails.
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            Element2 child = (Element2) iterator.next();
            if (child instanceof Block)
                this.blocks.add((Block) child);
            else if (child instanceof BlockContainer)
                this.blocks.add(new BoxToBlockWrapper((BlockContainer) child));
            else
                throw new IllegalArgumentException("Box should contain only TextBlocks and Boxes!");
        }

        // Back-links are set in a second pass, after the list is complete, so that wrappers
        // created above are covered too.
        for (Iterator iterator = this.blocks.iterator(); iterator.hasNext();) {
            Block block = (Block) iterator.next();
            block.setContainer(this);
        }

        // Runs last, so any spacer it adds copies the format of a real neighbouring block.
        ensureBoundaries();
    }

    // A single nested box of a compatible class contributes its own blocks.
    private List flatten(List blocks) {
        // Applies only when there is exactly one child. The class test uses exact equality, so a
        // Paragraph child is never unwrapped here.
        if (1 == blocks.size()) {
            Element2 only = (Element2) blocks.get(0);
            if (HorizontalBlock.class == only.getClass() || VBox.class == only.getClass()) {
                // Holds when the child's class is this class or a superclass of it. For example, a
                // lone HorizontalBlock passed to a new Paragraph hands over its list. That list is
                // only read, since the constructor copies its entries into a new ArrayList.
                if (only.getClass().isAssignableFrom(this.getClass())) {
                    return ((BlockContainer) only).blocks;
                }
                else if (only instanceof BoxToBlockWrapper &&
                        ((BoxToBlockWrapper) only).getStructure().getClass().isAssignableFrom(this.getClass())) {
                    return ((BoxToBlockWrapper) only).getStructure().blocks;
                }
            }
        }
        return blocks;
    }

    public abstract void setAdjacentLeftBlock(Block leftBlock);

    public abstract void setAdjacentRightBlock(Block rightBlock);

    public abstract void setAdjacentTopBlock(Block topBlock);

    public abstract void setAdjacentBottomBlock(Block bottomBlock);

    /**
     * A container occupies a single position in its parent's text.
     */
    public int length() {
        return 1;
    }

    /**
     * This container's own format always takes the new values; children get the format over their
     * whole range 0..length only when override is true.
     */
    public void applyFormat(Format2 newFormat, boolean override) {
        format.copyValuesFrom(newFormat);
        if (override)
            for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
                Block block = (Block) iterator.next();
                block.applyFormat(newFormat, 0, block.length());
            }
    }

    /**
     * Inserts the items next to the anchor block. For example, with [a,b,c], anchor b and
     * before=false, the items go in at index 2. The new blocks are attached to this container, but
     * their adjacency links are not set here.
     */
    protected void insertBlocks(List iTemsList, Block block, boolean before) {
        int index = blocks.indexOf(block);
        blocks.addAll(index + (before ? 0 : 1), iTemsList);
        for (Iterator iterator = iTemsList.iterator(); iterator.hasNext();) {
            Block Block = (Block) iterator.next();
            Block.setContainer(this);
        }
        // Fired after the list and the container links are updated, so listeners see the final
        // state.
        fireModification(new BlocksInsertion(this, iTemsList, block, before));
    }

    /**
     * Pads the items with format-matched Placeholders on the sides where the anchor sits at an
     * end: prepended if the anchor is first, appended if it is last, both if it is the only block.
     * For a middle anchor, the same list instance is returned.
     */
    protected List wrapWithSpacers(List iTemsList, Block block) {
        int index = blocks.indexOf(block);
        if (index != 0 && index != blocks.size() - 1) {
            return iTemsList;
        }

        List contributions = new ArrayList(iTemsList.size() + 2);
        if (index == 0) {
            Placeholder spacer = new Placeholder();
            spacer.getFormat().copyValuesFrom(block.getFormat());
            contributions.add(spacer);
        }
        contributions.addAll(iTemsList);
        if (index == blocks.size() - 1) {
            Placeholder spacer = new Placeholder();
            spacer.getFormat().copyValuesFrom(block.getFormat());
            contributions.add(spacer);
        }

        return contributions;
    }

    /**
     * Swaps in place at the same index; the adjacency links are left untouched.
     */
    public void replaceBlock(Block replacedBlock, Block replacementBlock) {
        int index = blocks.indexOf(replacedBlock);
        assert index >= 0;
        blocks.set(index, replacementBlock);
        replacedBlock.clearContainer();
        replacementBlock.setContainer(this);
        fireModification(new BlockReplace(this, replacedBlock, replacementBlock));
    }

    public void removeBlock(Block block) {
        int index = blocks.indexOf(block);
        assert index >= 0;
        // Removing the only block, or an end block whose inner neighbour is not a TextBlock, would
        // leave a non-text end. In that case the block is swapped for a Placeholder with its
        // format and the method returns early. Example: removing index 0 of [x, wrapper] takes
        // this path.
        if (ensureBoundaries) {
            boolean adds = false;
            if (1 == blocks.size()) adds = true;
            else {
                int len = blocks.size();
                if (0 == index && !(blocks.get(1) instanceof TextBlock)) adds = true;
                if (len - 1 == index && !(blocks.get(len - 2) instanceof TextBlock)) adds = true;
            }
            if (adds) {
                Placeholder placeholder = new Placeholder();
                placeholder.applyFormat(block.getFormat(), 0, placeholder.length());
                replaceBlock(block, placeholder);
                return;
            }
        }

        // Bridges the neighbours in all four directions so that they point past the removed block.
        Block left = block.getLeftBlock();
        Block right = block.getRightBlock();
        Block top = block.getTopBlock();
        Block bottom = block.getBottomBlock();
        if (null != left) left.setAdjacentRightBlock(right);
        if (null != right) right.setAdjacentLeftBlock(left);
        if (null != top) top.setAdjacentBottomBlock(bottom);
        if (null != bottom) bottom.setAdjacentTopBlock(top);
        blocks.remove(index);
        block.clearContainer();

        assert !blocks.isEmpty();
        Block anchor;
        boolean after;
        // If the removed block was last (for example, size 3 at index 2 leaves size 2 ≤ 2), the
        // event is anchored on the left neighbour with after=false; otherwise it is anchored on
        // the right neighbour with after=true.
        if (blocks.size() <= index) {
            anchor = left;
            after = false;
        } else {
            anchor = right;
            after = true;
        }
        fireModification(new BlockRemoval(this, block, anchor, after));
    }

    /**
     * Assumes the blocks are contiguous, starting at the first one's index. Example: [a,b,c,d]
     * coalescing [b,c] into bc sets index 1 to bc and removes index 2 once, giving [a,bc,d].
     */
    public void coalesceBlocks(List blocksToCoalesce, Block combinedBlock) {
        int index = blocks.indexOf(blocksToCoalesce.get(0));
        assert index >= 0;
        blocks.set(index, combinedBlock);
        for (int i = 1; i < blocksToCoalesce.size(); i++) {
            blocks.remove(index + 1);
        }
        for (Iterator iterator = blocksToCoalesce.iterator(); iterator.hasNext();) {
            Block block = (Block) iterator.next();
            block.clearContainer();
        }
        combinedBlock.setContainer(this);
        fireModification(new BlocksCoalesce(this, blocksToCoalesce, combinedBlock));
    }

    /**
     * The parent's slot is replaced by the substitutes in their given order; the adjacency links
     * are not touched.
     */
    public void splitBlock(Block parentBlock, List substituteBlocks) {
        int index = blocks.indexOf(parentBlock);
        assert index >= 0;
        blocks.remove(index);
        blocks.addAll(index, substituteBlocks);
        parentBlock.clearContainer();
        for (Iterator iterator = substituteBlocks.iterator(); iterator.hasNext();) {
            Block block = (Block) iterator.next();
            block.setContainer(this);
        }
        fireModification(new BlockSplit(this, parentBlock, substituteBlocks));
    }

    /**
     * Iterates over a snapshot with wrappers unwrapped to their containers, so callers see
     * Element2 structures and later edits to blocks do not affect this iterator.
     */
    public Iterator iterator() {
        List structures = new ArrayList(blocks.size());
        for (Iterator iterator = blocks.iterator(); iterator.hasNext();) {
            Block block = (Block) iterator.next();
            if (block instanceof BoxToBlockWrapper)
                structures.add(((BoxToBlockWrapper) block).getStructure());
            else
                structures.add((tex.Element2) block);
        }
        return structures.iterator();
    }

    public int blockCount() {
        return blocks.size();
    }

    // Keeps a text block at both ends of the container.
    private void ensureBoundaries() {
        if (!ensureBoundaries) return;
        // An empty list gets a spacer first, so the get(0) below has an element to read.
        if (blocks.isEmpty()) insertSpacer(0);
        if (!(blocks.get(0) instanceof TextBlock)) insertSpacer(0);
        if (!(blocks.get(blocks.size() - 1) instanceof TextBlock)) insertSpacer(blocks.size());
    }

    /**
     * The spacer takes the format of the block to its left, or of the current first block when
     * inserting at the front. With no neighbour it keeps only ScriptStyle.D. No modification event
     * is fired.
     */
    private void insertSpacer(int index) {
        Placeholder spacer = new Placeholder();
        Block neighbour = null;
        if (index > 0) neighbour = (Block) blocks.get(index - 1);
        if (0 == index && !blocks.isEmpty()) neighbour = (Block) blocks.get(0);
        spacer.getFormat().setScriptStyle(ScriptStyle.D);
        if (null != neighbour) {
            spacer.getFormat().copyValuesFrom(neighbour.getFormat());
        }
        blocks.add(index, spacer);
        spacer.setContainer(this);
    }

    /**
     * Chains each consecutive pair both ways, then attaches the ends to the outer left and right
     * blocks. A null outer block clears that end's link. The list must be non-empty.
     */
    protected void linkHorizontal(List iterms, Block left, Block right) {
        for (int i = 1; i < iterms.size(); i++) {
            Block leftBlock = (Block) iterms.get(i - 1);
            Block rightBlock = (Block) iterms.get(i);
            leftBlock.setAdjacentRightBlock(rightBlock);
            rightBlock.setAdjacentLeftBlock(leftBlock);
        }
        Block leftmost = (Block) iterms.get(0);
        Block rightmost = (Block) iterms.get(iterms.size() - 1);
        if (null != left) left.setAdjacentRightBlock(leftmost);
        if (null != right) right.setAdjacentLeftBlock(rightmost);
        leftmost.setAdjacentLeftBlock(left);
        rightmost.setAdjacentRightBlock(right);
    }

    /**
     * The vertical counterpart of linkHorizontal, using the same pairing and end handling.
     */
    protected void linkVertical(List iterms, Block top, Block bottom) {
        for (int i = 1; i < iterms.size(); i++) {
            Block topBlock = (Block) iterms.get(i - 1);
            Block bottomBlock = (Block) iterms.get(i);
            topBlock.setAdjacentBottomBlock(bottomBlock);
            bottomBlock.setAdjacentTopBlock(topBlock);
        }
        Block topBlock = (Block) iterms.get(0);
        Block bottomBlock = (Block) iterms.get(iterms.size() - 1);
        if (null != top) top.setAdjacentBottomBlock(topBlock);
        if (null != bottom) bottom.setAdjacentTopBlock(bottomBlock);
        topBlock.setAdjacentTopBlock(top);
        bottomBlock.setAdjacentBottomBlock(bottom);
    }

    public static abstract class ContainerRenderer extends BlockView {

        protected final BlockContainer container;
        /**
         * Reset to 0 by invalidate.
         */
        protected transient int cacheIndex = 0;

        public ContainerRenderer(BlockContainer container, RenderTarget target) {
            super(container, target);
            this.container = container;
        }

        @Override
        protected void invalidate() {
            cacheIndex = 0;
        }

        /**
         * Delegates to the first child's view for this view's locator; relies on the container
         * never being empty.
         */
        public TextCursor getStartPosition() {
            return ((Block) container.blocks.get(0))
                    .getView(locator).getStartPosition();
        }

        public TextCursor getEndPosition() {
            return ((Block) container.blocks.get(container.blocks.size() - 1))
                    .getView(locator).getEndPosition();
        }

        /**
         * Matches by identity against each block or each wrapper's structure, so callers may pass
         * a nested container. Throws IllegalArgumentException if nothing matches.
         */
        protected int indexOfBlock(Element2 block) {
            for (int i = 0; i < container.blocks.size(); i++) {
                Block blockItem = (Block) container.blocks.get(i);
                if (block == blockItem) return i;
                if (blockItem instanceof BoxToBlockWrapper &&
                        block == ((BoxToBlockWrapper) blockItem).getStructure()) return i;
            }
            throw new IllegalArgumentException(block + " is not contained in " + container);
        }

    }

}
