/*
 * Translates a position across one document modification; IDENTITY returns every position
 * unchanged.
 */
package rus.sketchpad.gui.text.editor.modifications;

import tex.tree.Position2;

public interface PositionMapper {
    Position2 map (Position2 position, boolean isRoot);
    static final PositionMapper IDENTITY = new PositionMapper () {
        public Position2 map (Position2 position, boolean isRoot) {
            return position;
        }
    };    
}
