/*
 * Records a change to the string of a reference block. Undo puts the previous string back through
 * setString2, and the identity mapper leaves positions unchanged.
 */
package rus.sketchpad.gui.text.editor.modifications;

import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;

public class ReplaceReference extends DocumentModification {
    private final RefBlock reference;
    private final String previousString;
    
    public ReplaceReference (RefBlock reference, String previousString) {
        super (reference);
        this.reference = reference;
        this.previousString = previousString;
    }

    @Override
    public PositionMapper getMapper () {
        return PositionMapper.IDENTITY;
    }
    
    @Override
    public void undo () {
        reference.setString2 (previousString);
    }
}
