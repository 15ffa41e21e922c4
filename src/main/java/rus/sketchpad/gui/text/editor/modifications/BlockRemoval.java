/*
 * Records the removal of a block so the change can be undone and positions can be carried across
 * it. The mapper sends any position inside the removed block to the start or the end of the target
 * block, as atStart chooses. Undo links the removed block and the target again through the
 * container, with the linking call chosen by atStart.
 */
package rus.sketchpad.gui.text.editor.modifications;

import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Element2;
import tex.tree.Position2;

public class BlockRemoval extends DocumentModification {
    private final Container2 container;
    private final Block removed;
    private final Block target;
    private final boolean atStart;
    
    public BlockRemoval (Container2 container, Block removed, Block target, boolean atStart) {
        super (container);
        this.container = container;
        this.removed = removed;
        this.target = target;
        this.atStart = atStart;
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            // The ancestor walk follows getContainer until null, so a position in a block nested
            // inside the removed one also maps; with atStart false and a target of length 7, the
            // result is offset 7 in the target.
            public Position2 map (Position2 pos, boolean isRoot) {
                // positions anywhere inside the removed block move to the start or end of the target
                for (Element2 block = pos.block; null != block; block = block.getContainer())
                    if (block == removed)
                        return new Position2 (target, atStart? 0 : target.length());
                return pos;
            }
        };
    }
    
    @Override
    public void undo () {
        if (atStart)
            container.linkHorizontal (removed, target);
        else
            container.linkVertical (removed, target);
    }
}
