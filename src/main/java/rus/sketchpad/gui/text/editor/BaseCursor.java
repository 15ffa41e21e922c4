/*
 * Keeps a caret and an anchor position in a tree of blocks and turns them into the selection used
 * for rendering, editing, formatting and serialization. updateSelectionState lazily works out the
 * direction and the blocks lying wholly between the two ends. It caches them until selectionValid
 * is cleared by a move, a new selection or a document change. insertText and deleteSelection run
 * inside an undo transaction on the caret's root, and stateChanged remaps both positions through
 * each DocumentModification's PositionMapper. Subclasses supply computeMove and finishEdit, and
 * can build moves on resolveMove.
 */
package rus.sketchpad.gui.text.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.TextDocumentBase;
import rus.sketchpad.gui.text.editor.modifications.DocumentModification;
import rus.sketchpad.gui.text.editor.modifications.PositionMapper;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.serialization.Serializer;
import rus.sketchpad.gui.text.serialization.SerializationException;

import tex.tree.Block;
import tex.tree.Element2;
import tex.tree.Position2;

public abstract class BaseCursor implements ChangeListener, TextCursor {

    protected final RenderTarget owner;

    protected Position2 caretPosition;

    /**
     * Fixed free end of the selection, complementing the caret position
     */
    protected Position2 anchorPosition;
    protected final TextDocumentBase document;

    /**
     * Blocks lying wholly between the caret block and the anchor block, in left-to-right document
     * order; only meaningful while selectionValid is true, so read it after updateSelectionState.
     */
    protected transient List selectedElements = new ArrayList();
    /**
     * True when the anchor comes before the caret, so the anchor block holds the start of the
     * selection and the caret block its end.
     */
    protected transient boolean selectionBackward;
    protected transient boolean selectionValid;
    /**
     * Count of open beginTransaction calls on this cursor; stateChanged tells the position mapper
     * whether it is positive.
     */
    protected transient int transactionDepth;

    protected BaseCursor(TextDocumentBase document, RenderTarget owner,
                          Block caretBlock, int caretOffset) {
        this.owner = owner;
        caretPosition = new Position2(caretBlock, caretOffset);
        anchorPosition = new Position2(caretBlock, caretOffset);
        this.document = document;
        // Registered so stateChanged sees the document's modification events and can keep both
        // positions current.
        document.addModelListener(this);
    }

    public void beginTransaction() {
        // Uses the undo manager of the caret block's root, so the edits made before the matching
        // endTransaction are grouped into one transaction.
        caretPosition.block.getRoot().getUndoManager().beginTransaction();
        transactionDepth++;
    }

    public void endTransaction() {
        caretPosition.block.getRoot().getUndoManager().endTransaction();
        transactionDepth--;
        // The end of one block and the start of the next are the same spot, so an anchor just
        // across such a boundary is moved into the caret block and both ends share a block.
        // Example: an anchor at offset 5 of a 5-character block left of the caret block becomes
        // offset 0 of the caret block. This runs after every end call, nested ones too.
        if((anchorPosition.block.getRightBlock() == caretPosition.block) &&
           (anchorPosition.offset == anchorPosition.block.length())) {
            anchorPosition = new Position2(caretPosition.block, 0);
            selectionValid = false;
        }
        // Mirror case: an anchor at offset 0 of the block right of the caret block becomes the end
        // offset of the caret block.
        if((anchorPosition.block.getLeftBlock() == caretPosition.block) &&
           (anchorPosition.offset == 0)) {
            anchorPosition = new Position2(caretPosition.block, caretPosition.block.length());
            selectionValid = false;
        }
    }

    public Position2 getCaretPosition() {
        return caretPosition;
    }

    public Position2 getAnchorPosition() {
        return anchorPosition;
    }

    /**
     * Example: anchor at offset 4 of B1, caret at offset 2 of B3, with B2 between them. The anchor
     * lies left, so selectionBackward is true, and the results are B1 [4, length], B2 [0, length]
     * and B3 [0, 2]; any other block gives null.
     */
    public int[] selectionRange(Block block) {
        if(caretPosition.block == anchorPosition.block) {
            // A collapsed selection covers nothing in any block.
            if(caretPosition.offset == anchorPosition.offset)
                return null;
            if(block == caretPosition.block)
                return new int[]{
                    Math.min(caretPosition.offset, anchorPosition.offset),
                    Math.max(caretPosition.offset, anchorPosition.offset)
                };
        }

        // Also reached when both ends share a block but another block is asked for; the middle
        // list is then empty and null results.
        updateSelectionState();
        
        if(block == caretPosition.block) {
            if(selectionBackward)
                return new int[]{ 0, caretPosition.offset };
            return new int[]{ caretPosition.offset, caretPosition.block.length() };
        }

        if(block == anchorPosition.block) {
            if(selectionBackward)
                return new int[]{ anchorPosition.offset, anchorPosition.block.length() };
            return new int[]{ 0, anchorPosition.offset };
        }

        if(selectedElements.contains(block))
            return new int[]{ 0, block.length() };
        return null;
    }

    public List getSelectedBlocks() {
        updateSelectionState();
        // The cache is refreshed first; the returned list is a read-only view of the cached list.
        return Collections.unmodifiableList(selectedElements);
    }

    public final void moveCaret(MovementCommand command) {
        moveCaret(command, true);
    }

    public final void moveCaret(MovementCommand command, boolean clearSelection) {
        // computeMove is told to extend the selection exactly when it is not being cleared.
        Position2 newPosition = computeMove(caretPosition, command, ! clearSelection);
        selectionValid = false;
        caretPosition = newPosition;
        // Clearing collapses the selection by making the anchor the same object as the caret.
        if(clearSelection)
            anchorPosition = newPosition;
    }
    
    public void setSelection(Position2 anchor, Position2 caret) {
        // Both ends are normalized against their nearest common ancestor.
        Element2 commonFrame = findCommonFrame(anchor.block, caret.block);
        applySelection(anchor, caret, commonFrame, commonFrame);
    }

    /**
     * An end whose block is neither the frame nor a direct child of it is replaced by the frame's
     * direct child that contains it, at offset 0. Once the direction is known, a replaced end that
     * lies later in the document is moved to its block's end, so the selection covers that child
     * whole.
     */
    protected void applySelection(Position2 anchor, Position2 caret,
                                  Element2 anchorFrame, Element2 caretFrame) {

        boolean mustNormalizeAnchor = !(
            (anchorFrame == anchor.block) ||
            (anchorFrame == anchor.block.getContainer()));

        boolean mustNormalizeCaret = !(
            (caretFrame == caret.block) ||
            (caretFrame == caret.block.getContainer()));

        if(mustNormalizeAnchor)
            anchor = new Position2(
                findAncestorBelow(anchor.block, anchorFrame), 0);

        if(mustNormalizeCaret)
            caret = new Position2(
                findAncestorBelow(caret.block, caretFrame), 0);

        this.caretPosition = caret;
        this.anchorPosition = anchor;
        selectionValid = false;
        updateSelectionState();

        // Backward means the caret is the later end, so a normalized caret must reach the end of
        // its block.
        if(selectionBackward && mustNormalizeCaret)
            this.caretPosition = new Position2(
                caret.block, caret.block.length());

        if((! selectionBackward) && mustNormalizeAnchor)
            this.anchorPosition = new Position2(
                anchor.block, anchor.block.length());
    }

    /**
     * Returns the first element of first's chain, walked from first itself upward, that also
     * appears in second's chain, which is the nearest common ancestor. Elements count as their own
     * ancestors. Throws when the chains share nothing.
     */
    protected Element2 findCommonFrame(Element2 first, Element2 second) {
        List ancestors1 = getAncestors(first);
        List ancestors2 = getAncestors(second);
        for(Iterator it1 = ancestors1.iterator(); it1.hasNext();) {
            Element2 frame1 = (Element2)it1.next();
            for(Iterator it2 = ancestors2.iterator(); it2.hasNext();) {
                Element2 frame2 = (Element2)it2.next();
                if(frame1 == frame2)
                    return frame1;
            }
        }
        throw new IllegalArgumentException((String.format(
            "Elements %s and %s must be members of the same document, "+
            "and, hence, must both belong to the same toplevel frame",
            first, second)));
    }

    protected List getAncestors(Element2 element) {
        ArrayList list = new ArrayList();
        while(null != element) {
            list.add(element);
            element = element.getContainer();
        }
        list.trimToSize();
        return list;
    }

    /**
     * Climbs from element until its container is ancestor and returns that child; ancestor must be
     * a proper ancestor of element and the child must be a Block for the cast.
     */
    protected Block findAncestorBelow(Element2 element, Element2 ancestor) {
        while(ancestor != element.getContainer())
            element = element.getContainer();
        return (Block)element;
    }

    public void insertText(String s) {
        beginTransaction();
        // Typing over a selection replaces it; with a collapsed selection nothing is removed.
        if((caretPosition.block != anchorPosition.block) ||
           (caretPosition.offset != anchorPosition.offset))
            removeSelectedRanges();
        // A removal leaves the anchor collapsed onto the caret, so the text goes in at the caret
        // offset.
        caretPosition.block.insertText(caretPosition.offset, s);
        finishEdit();
        endTransaction();
    }

    public void deleteSelection() {
        beginTransaction();
        removeSelectedRanges();
        finishEdit();
        endTransaction();
    }

    /**
     * Middle blocks are removed from their containers, then setRange receives the selected part of
     * the one or two end blocks; the direction decides which part of each end block that is.
     */
    protected void removeSelectedRanges() {
        // Direction and the middle list must be worked out before any block is removed.
        updateSelectionState();

        for(Iterator it = selectedElements.iterator(); it.hasNext();) {
            Block block = (Block)it.next();
            block.getContainer().removeBlock(block);
        }

        Block caretBlock = caretPosition.block;
        Block anchorBlock = anchorPosition.block;

        if(caretBlock == anchorBlock)
            caretBlock.setRange(
                Math.min(caretPosition.offset, anchorPosition.offset),
                Math.max(caretPosition.offset, anchorPosition.offset));
        else {
            if(selectionBackward) {
                anchorBlock.setRange(anchorPosition.offset, anchorBlock.length());
                caretBlock.setRange(0, caretPosition.offset);
            } else {
                caretBlock.setRange(caretPosition.offset, caretBlock.length());
                anchorBlock.setRange(0, anchorPosition.offset);
            }
        }

        // Collapses the selection onto the caret.
        anchorPosition = caretPosition;
    }

    protected abstract void finishEdit();

    /**
     * Starts from a copy of format so unset values come from it. It then combines the formats of
     * every block that contributes selected text: the first contributor is copied, and each later
     * one is merged with keepMatching. When both ends share a block, that block's format is used
     * whole.
     */
    public Format2 getSelectionFormat(Format2 format) {
        Format2 result = new SimpleFormat(format);

        if(caretPosition.block == anchorPosition.block)
            result.copyValuesFrom(caretPosition.block.getFormat());
        else {
            updateSelectionState();
            boolean started_ = false;

            // The caret block counts only if its selected part is non-empty. Example: selecting
            // forward with the caret at the end of its block gives [length, length] there, so its
            // format is skipped.
            if((selectionBackward && (0 != caretPosition.offset)) ||
               ((!selectionBackward) &&
                (caretPosition.block.length() != caretPosition.offset))) {
                result.copyValuesFrom(caretPosition.block.getFormat());
                started_ = true;
            }

            // Same test for the anchor block, whose selected part is [offset, length] when
            // backward and [0, offset] when forward.
            if((selectionBackward &&
                (anchorPosition.block.length() != anchorPosition.offset)) ||
               ((!selectionBackward) &&
                (0 != anchorPosition.offset))) {
                Format2 anchorFormat = new SimpleFormat(format);
                anchorFormat.copyValuesFrom(anchorPosition.block.getFormat());
                if(started_)
                    result.keepMatching(anchorFormat);
                else
                    result.copyValuesFrom(anchorFormat);
                started_ = true;
            }

            for(Iterator it = selectedElements.iterator(); it.hasNext();) {
                Format2 blockFormat = new SimpleFormat(format);
                blockFormat.copyValuesFrom(((Block)it.next()).getFormat());
                if(started_)
                    result.keepMatching(blockFormat);
                else
                    result.copyValuesFrom(blockFormat);
                started_ = true;
            }
        }

        return result;
    }

    /**
     * Writes the selection in document order: the tail of the earlier end block, each middle block
     * whole, then the head of the later end block.
     */
    public void serializeSelection(Serializer serializer)
            throws SerializationException {
        if(caretPosition.block == anchorPosition.block) {
            int min = Math.min(caretPosition.offset, anchorPosition.offset);
            int max = Math.max(caretPosition.offset, anchorPosition.offset);
            serializer.serialize(caretPosition.block, min, max);
        } else {
            updateSelectionState();
            
            if(selectionBackward)
                serializer.serialize(anchorPosition.block, anchorPosition.offset,
                                 anchorPosition.block.length());
            else
                serializer.serialize(caretPosition.block, caretPosition.offset,
                                 caretPosition.block.length());
            
            for(Iterator it = selectedElements.iterator(); it.hasNext(); ) {
                Block block = (Block)it.next();
                serializer.serialize(block, 0, block.length());
            }

            if(selectionBackward)
                serializer.serialize(caretPosition.block, 0, caretPosition.offset);
            else
                serializer.serialize(anchorPosition.block, 0, anchorPosition.offset);
        }
    }

    public void stateChanged(ChangeEvent event) {
        // Only DocumentModification events carry a mapper. The flag tells it whether the change
        // happens inside this cursor's transaction, and the cache is dropped because blocks may
        // have changed.
        if(event instanceof DocumentModification) {
            PositionMapper mapper = ((DocumentModification)event).getPositionMapper();
            caretPosition = mapper.map(caretPosition, transactionDepth > 0);
            anchorPosition = mapper.map(anchorPosition, transactionDepth > 0);
            selectionValid = false;
        }
    }

    protected abstract Position2 computeMove(Position2 p, MovementCommand move,
                                            boolean extendSelection);

    /**
     * Shared move logic for subclasses, using offsets and the left/right block chain and staying
     * within the current container. Commands without a case here, such as line moves, return p
     * unchanged.
     */
    protected static Position2 resolveMove(Position2 p, MovementCommand move) {
        switch(move) {
            case DONT_MOVE:
                return p;

            case LEFT:
            {
                // At offset 0 the walk goes left, skipping blocks of other containers but noting
                // that one was crossed. In the first non-empty sibling it lands one character
                // before that block's end, because that end and offset 0 here are the same spot.
                // After a crossing there is no shared spot, so it lands at the end. Example: a
                // previous sibling "ab" gives offset 1.
                if(p.offset > 0)
                    return new Position2(p.block, p.offset - 1);
                Block newBlock_ = p.block;
                Block b = p.block.getLeftBlock();
                boolean containerCrossed_ = false;
                while(null != b) {
                    if(b.getContainer() != p.block.getContainer())
                        containerCrossed_ = true;
                    else {
                        newBlock_ = b;
                        if(b.length() >= 1)
                            return new Position2(
                                b, containerCrossed_ ? b.length() : (b.length() - 1));
                    }
                    b = b.getLeftBlock();
                }
                // With no non-empty sibling the result is offset 0 of the leftmost empty sibling
                // passed, or of the current block.
                if(null != b)
                    return new Position2(b, 0);
                else
                    return new Position2(newBlock_, 0);
            }

            case RIGHT:
            {
                // Mirror of LEFT: a sibling reached without crossing gives offset 1, just after
                // its shared start. With no non-empty sibling the caret goes to the end of the
                // last empty sibling passed, or of the current block.
                if(p.offset < p.block.length())
                    return new Position2(p.block, p.offset + 1);
                Block newBlock_ = p.block;
                Block b = p.block.getRightBlock();
                boolean containerCrossed_ = false;
                while(null != b) {
                    if(b.getContainer() != p.block.getContainer())
                        containerCrossed_ = true;
                    else {
                        newBlock_ = b;
                        if(b.length() >= 1)
                            return new Position2(b, containerCrossed_ ? 0 : 1);
                    }
                    b = b.getRightBlock();
                }
                if(null != b)
                    return new Position2(b, 0);
                else
                    return new Position2(newBlock_, newBlock_.length());
            }

            case WORD_LEFT:
            case BLOCK_LEFT:
            {
                // Goes to the block's start; if already there, to the start of the left sibling in
                // the same container. At the first block of a container the position is kept.
                if(p.offset != 0)
                    return new Position2(p.block, 0);
                Block b = p.block.getLeftBlock();
                if((null == b) || (p.block.getContainer() != b.getContainer()))
                    return p;
                return new Position2(b, 0);
            }

            case WORD_RIGHT:
            case BLOCK_RIGHT:
            {
                // Goes to this block's end; if already there, to the end of the right sibling in
                // the same container.
                if(p.offset != p.block.length())
                    return new Position2(p.block, p.block.length());
                Block b = p.block.getRightBlock();
                if((null == b) || (p.block.getContainer() != b.getContainer()))
                    return p;
                return new Position2(b, b.length());
            }

            default:
                return p;
        }
    }

    /**
     * Walks left from the caret first, inserting each block passed at the front so the list ends
     * up in document order; meeting the anchor there means it comes first. Otherwise the list is
     * rebuilt by walking right, and the selection is forward.
     */
    protected void updateSelectionState() {
        if(selectionValid)
            return;
        selectedElements.clear();
        selectionBackward = false;
        selectionValid = true;
        if(caretPosition.block == anchorPosition.block) {
            // Equal offsets count as backward; callers check for a collapsed selection separately.
            selectionBackward = anchorPosition.offset <= caretPosition.offset;
            return;
        }
        Block block = caretPosition.block.getLeftBlock();
        while(null != block) {
            if(block == anchorPosition.block) {
                selectionBackward = true;
                return;
            }
            selectedElements.add(0, block);
            block = block.getLeftBlock();
        }
        selectedElements.clear();
        block = caretPosition.block.getRightBlock();
        while(null != block) {
            if(block == anchorPosition.block)
                return;
            selectedElements.add(block);
            block = block.getRightBlock();
        }
    }
}
