/*
 * Records that a text block's whole string was replaced, keeping the old string for undo and only
 * the new length for mapping.
 */
package rus.sketchpad.gui.text.editor.modifications;

import tex.tree.AbstractTextBlock;
import tex.tree.Position2;

public class SetString extends DocumentModification {
    private final AbstractTextBlock text;
    private final String oldString;
    private final int newLength;

    public SetString (AbstractTextBlock text, String oldString, String newString) {
        super (text);
        this.text = text;
        this.oldString = oldString;
        newLength = newString.length();
    }

    @Override
    public PositionMapper getMapper () {
        return new PositionMapper () {
            public Position2 map (Position2 pos, boolean isRoot) {
                if (pos.block != text)
                    return pos;
                // Offsets in the block are clamped to the new length, so offset 8 with a new
                // string of length 5 becomes 5.
                return new Position2 (text, Math.min (pos.offset, newLength));
            }
        };
    }

    @Override
    public void undo () {
        text.setString (oldString);
    }
}
