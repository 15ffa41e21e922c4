/*
 * Records that a list of blocks was inserted next to an anchor block. Undo removes each inserted
 * block through the container, between beginTransaction and endTransaction on the root's undo
 * manager. The mapper moves only one kind of position and leaves all others unchanged.
 */
package rus.sketchpad.gui.text.editor.modifications;

import java.util.Iterator;
import java.util.List;

import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Position2;

public class BlocksInsertion extends DocumentModification {
    private final Container2 container;
    private final List blocks;
    private final Block anchor;
    private final boolean atStart;
    
    public BlocksInsertion (Container2 container, List blocks, Block anchor, boolean atStart) {
        super (container);
        this.container = container;
        this.blocks = blocks;
        this.anchor = anchor;
        this.atStart = atStart;
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 pos, boolean isRoot) {
                // A root position at the end of the anchor, when the blocks went after it, moves
                // to the end of the last inserted block. This case needs a non-empty list because
                // it reads the element at size minus one.
                if (!atStart && isRoot && pos.block == anchor && pos.offset == anchor.length()) {
                    Block last = (Block)blocks.get (blocks.size() - 1);
                    return new Position2 (last, last.length());
                } else {
                    return pos;
                }
            }
        };
    }
    
    @Override
    public void undo () {
        container.getRoot().getUndoManager().beginTransaction();
        for (Iterator it = blocks.iterator(); it.hasNext();)
            container.removeBlock ((Block)it.next());
        container.getRoot().getUndoManager().endTransaction();
    }
}
