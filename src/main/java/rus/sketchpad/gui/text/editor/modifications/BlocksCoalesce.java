/*
 * Records that a list of blocks was merged into one coalesced block. The mapper turns a position
 * in any merged block into an offset in the coalesced block, and undo asks the container to split
 * it back into those blocks.
 */
package rus.sketchpad.gui.text.editor.modifications;

import java.util.List;

import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Position2;

public class BlocksCoalesce extends DocumentModification {
    private final Container2 container;
    private final List blocks;
    private final Block coalesced;

    public BlocksCoalesce (Container2 container, List blocks, Block coalesced) {
        super (container);
        this.container = container;
        this.blocks = blocks;
        this.coalesced = coalesced;
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 pos, boolean isRoot) {
                int index = blocks.indexOf (pos.block);
                if (index < 0)
                    return pos;
                // The offset is shifted by the lengths of every earlier block in the list, so with
                // lengths 3 and 4, offset 2 in the second block becomes 5.
                int sum = pos.offset;
                for (int i = 0; i < index; ++i)
                    sum += ((Block)blocks.get (i)).length();
                return new Position2 (coalesced, sum);
            }
        };
    }
    
    @Override
    public void undo () {
        container.splitBlock (coalesced, blocks);
    }
}
