/*
 * Horizontal block for math-mode content. When it is built, it visits each of its direct children,
 * and any child that is itself a math-mode block has its blocks spliced into the container in
 * place of that child's wrapper.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.util.List;
import tex.Element2;
import tex.Visitor;
import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Container2;

public class MathModeBlock extends HorizontalBlock {
    public MathModeBlock(final List blocks) {
        super(blocks, true);
        // The visitor's mathmode callback runs only for children that are MathModeBlocks, and the
        // adapter leaves every other kind of child untouched.
        for (final Element2 block : (Iterable<Element2>) this) {
            block.accept(new Visitor.Adapter() {
                @Override
                public void mathmode(final MathModeBlock block) {
                    super.mathmode(block);
                    // A nested math-mode block is flattened into the enclosing container.
                    final BoxToBlockWrapper wrapper = (BoxToBlockWrapper) block.frame;
                    final Container2 container = wrapper.getContainer();
                    final List blocks = block.blocks;
                    for (final Block child : (List<Block>) blocks) {
                        // Each child is detached from its old container before it is inserted into
                        // the new one.
                        child.clearContainer();
                    }
                    // The blocks are inserted before the wrapper is removed, because the wrapper
                    // is the anchor for the insertion.
                    container.insertAfter(blocks, wrapper);
                    container.remove((Block) wrapper);
                }
            });
        }
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.mathmode(this);
    }

    @Override
    public String toString() {
        return "mm[" + blocks.size() + " blocks]";
    }
}
