/*
 * Records that a block was split into a list of parts. The mapper turns an offset in the original
 * block into one part and an offset within that part. Undo asks the container to coalesce the
 * parts back into the original block.
 */
package rus.sketchpad.gui.text.editor.modifications;

import java.util.Iterator;
import java.util.List;

import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Position2;

public class BlockSplit extends DocumentModification {
    private final Container2 container;
    private final Block block;
    private final List parts;

    public BlockSplit (Container2 container, Block block, List parts) {
        super (container);
        this.container = container;
        this.block = block;
        this.parts = parts;
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 pos, boolean isRoot) {
                if (pos.block != block)
                    return pos;
                int offset = pos.offset;
                // Starting from the original block means an empty parts list returns the position
                // unchanged.
                Block found = pos.block;
                // walk the parts until the offset falls inside one of them
                for (Iterator it = parts.iterator(); it.hasNext();) {
                    found = (Block)it.next();
                    int len = found.length();
                    // The test is <=, so an offset on a boundary stays at the end of the earlier
                    // part: with parts of lengths 3 and 4, offset 3 maps to (first, 3) and offset
                    // 5 maps to (second, 2).
                    if (offset <= len)
                        break;
                    offset -= len;
                }
                return new Position2 (found, offset);
            }
        };
    }

    @Override
    public void undo () {
        container.coalesceBlocks (parts, block);
    }
}
