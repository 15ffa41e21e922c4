/*
 * Records the removal of text that starts at an offset in a block, keeping the removed text so
 * that undo can insert it again at the same offset.
 */
package rus.sketchpad.gui.text.editor.modifications;

import tex.tree.Block;
import tex.tree.Position2;

public class TextRemoval extends DocumentModification {
    private final Block block;
    private final int start;
    private final int end;
    private final String removedText;

    public TextRemoval (Block block, int start, String removedText) {
        super (block);
        this.block = block;
        this.start = start;
        this.end = start + removedText.length();
        this.removedText = removedText;
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 position, boolean isRoot) {
                // Positions up to start stay put, and positions inside the removed span collapse
                // to start. Later positions shift left by the span's length, so removing 3
                // characters at offset 2 sends offset 4 to 2 and offset 9 to 6.
                if (position.block != block || position.offset <= start)
                    return position;
                else if (position.offset <= end)
                    return new Position2 (position.block, start);
                else 
                    return new Position2 (position.block, position.offset - (end - start));
            }
        };
    }

    @Override
    public void undo () {
        block.insertText (start, removedText);
    }
}
