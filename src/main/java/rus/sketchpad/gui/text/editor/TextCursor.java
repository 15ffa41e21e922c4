package rus.sketchpad.gui.text.editor;

import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.serialization.Serializer;
import rus.sketchpad.gui.text.serialization.SerializationException;

import tex.tree.Block;
import tex.tree.Position2;

/**
 * Holds a caret and an anchor position in the block tree; the text between them is the selection.
 */
public interface TextCursor {

    void beginTransaction();
    void endTransaction();

    /**
     * This is the single most important thing about this interface.
     * The position of the caret is it's internal, stable representation.
     * Applying a selection via other methods will actually set APPROXIMATE values
     * for the caret and anchor positions, and users of this class
     * must not assume things on the exact position of the caret 
     * @return Current caret position, suitable for storage
     */
    Position2 getCaretPosition();
    Position2 getAnchorPosition();

    /**
     * Underlying implementation can store selection in an unspecified way, after calls
     * to other Cursor-related methods. This method hides these implementation details.
     * @param  block Call scope
     * @return start and end offsets of the selected part of the block, or null if none of it is selected
     */
    int[] selectionRange(Block block);

    void moveCaret(MovementCommand command);
    /**
     * When clearSelection is true the anchor moves together with the caret; when false the anchor
     * stays and the selection grows.
     */
    void moveCaret(MovementCommand command, boolean clearSelection);
    void setSelection(Position2 anchor, Position2 caret);
    /**
     * Replaces any selection with the text and runs as one undo transaction.
     */
    void insertText(String text);
    void deleteSelection();

    void setFormat(Format2 format);
    Format2 getSelectionFormat(Format2 base);

    void serializeSelection(Serializer serializer) throws SerializationException;
}
