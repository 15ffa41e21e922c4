/*
 * Records an insertion of text at an offset in a block, keeping only the text's length. Positions
 * at or after the insertion point in that block shift right by that length, so offset 4 with 3
 * characters inserted at offset 4 becomes 7.
 */
package rus.sketchpad.gui.text.editor.modifications;

import tex.tree.Block;
import tex.tree.Position2;

public class TextInsertion extends DocumentModification {
    private final Block block;
    private final int insertOffset;
    private final int len;

    public TextInsertion (Block block, int insertOffset, String text) {
        super (block);
        this.block = block;
        this.insertOffset = insertOffset;
        this.len = text.length();
    }
    
    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 position, boolean isRoot) {
                if (position.block != block || position.offset < insertOffset)
                    return position;
                return new Position2 (position.block, position.offset + len);
            }
        };
    }

    @Override
    public void undo () {
        block.setRange (insertOffset, insertOffset + len);
    }
}
