/*
 * Records that a block in a container was replaced by another block. The mapper moves positions
 * from the replaced block into the replacement, and undo asks the container to swap the two blocks
 * back.
 */
package rus.sketchpad.gui.text.editor.modifications;

import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Position2;

public class BlockReplace extends DocumentModification {
    private final Container2 container;
    private final Block replaced;
    private final Block replacement;
    
    public BlockReplace (Container2 container, Block replaced, Block replacement) {
        super (container);
        this.container = container;
        this.replaced = replaced;
        this.replacement = replacement;
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 pos, boolean isRoot) {
                // A root position at the very end of the replaced block goes to the end of the
                // replacement, and any other offset is clamped to the replacement's length, so
                // offset 9 with a replacement of length 5 becomes 5.
                if (pos.block != replaced)
                    return pos;
                else if (isRoot && pos.offset == pos.block.length())
                    return new Position2 (replacement, replacement.length());
                else
                    return new Position2 (replacement, Math.min (pos.offset, replacement.length()));
            }
        };
    }
    
    @Override
    public void undo () {
        container.replaceBlock (replacement, replaced);
    }
}
