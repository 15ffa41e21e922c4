package rus.sketchpad.gui.text.editor.modifications;

import javax.swing.event.ChangeEvent;

/**
 * A change event that can undo itself and map positions taken before the change onto the document
 * after it.
 */
public abstract class DocumentModification extends ChangeEvent {
    public DocumentModification (Object source) {
        super (source);
    }
    
    public abstract void undo();
    /**
     * Maps positions across this change; a modification implements either this or
     * getPositionMapper.
     */
    public PositionMapper getMapper() {
        return getPositionMapper();
    }

    public PositionMapper getPositionMapper() {
        return getMapper();
    }
}
