/*
 * Edits a TeX formula document as a cursor whose caret and anchor positions point into text blocks
 * grouped in paragraphs. Caret motion goes to a CaretNavigator, and after each edit a
 * TextNormalizer tidies the document. insertTeX, setFormat and deleteSelection wrap their work
 * between beginTransaction and endTransaction and call finishEdit just before ending. Selections
 * that cross paragraphs need their own handling when set, removed or serialized, using the
 * inherited caret, anchor, selectionBackward and selectedElements state. When the caret lands on a
 * block that is not a TextBlock, it is moved onto a text block inside it.
 */
package app.textnav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;

import tex.Element2;
import tex.EditorBox;
import tex.Formula;
import tex.FormulaBox;
import tex.Visitor;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.BaseCursor;
import rus.sketchpad.gui.text.editor.MovementCommand;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FormatUtils;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.serialization.ParagraphSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.serialization.Serializer;

import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Container2;
import tex.tree.Position2;

/**
 * Keeps the base cursor's position and selection model and adds paragraph-aware editing on top of
 * it.
 */
public class TeXEditor extends BaseCursor implements EditorBox {
    /**
     * Used only by computeMove for caret motion when the move does not go through resolveMove.
     */
    private final CaretNavigator cursorMover;
    /**
     * Built with this editor and run by finishEdit after every edit.
     */
    private final TextNormalizer selectionNormalizer;

    public TeXEditor(final RenderTarget context, final TextBlock pos, final int lastCurPoint) {
        // The text block's root must be a Formula; any other root makes the cast throw
        // ClassCastException.
        super((Formula) pos.getRoot(), context, pos, lastCurPoint);
        cursorMover = new CaretNavigator(context);
        selectionNormalizer = new TextNormalizer(this);
    }

    @Override
    public void setSelection(Position2 begin, Position2 end) {
        final Paragraph left  = TextStructures.paragraphOf(begin.block);
        final Paragraph right = TextStructures.paragraphOf(end.block);
        // Both ends in one paragraph (or both outside any paragraph, both null) take the base
        // path; otherwise applySelection receives the two paragraphs as well.
        if (left == right) {
            super.setSelection(begin, end);
        } else {
            applySelection(begin, end, left, right);
        }
    }

    /** @param texString a TeX formula to insert instead of current selection */
    public void insertTeX(final String texString) throws TeXFormulaParser.TeXParseException {
        beginTransaction();

        try {
            // A non-empty selection is removed first, so the inserted TeX replaces it rather than
            // landing beside it.
            if (caretPosition.block != anchorPosition.block  ||
                caretPosition.offset != anchorPosition.offset) {
                removeSelectedRanges();
            }
            // The literal \par becomes a paragraph break; the return still runs the finally block,
            // so normalization and the transaction end happen.
            if ("\\par".equals(texString)) {
                insertParagraphBreak();
                return;
            }
            // Insert tex into TextBlock
            // 1. get format of insertion point block
            Format2 commonFormat = new SimpleFormat(caretPosition.block.getFormat());

            // 2. remember the script style and clear it from the format
            int scriptStyleDiff = FontFormat.getScriptStyleOf(commonFormat).ordinal();
            commonFormat.clearValue(FontFormat.SCRIPT_STYLE);
            // 3. parse string
            try {
                // The parse is told whether the caret sits inside a structure. If it throws
                // TeXParseException, the catch below parses again with parseTeX, and an exception
                // from that call leaves the method.
                List<Block> result = TeXFormulaParser.parseTeXWithOptions(texString,
                                        TextStructures.isInsideStructure(caretPosition.block));

                for (Block f : result) {
                    // The caret's format is applied first and the block's own values are copied
                    // over it, so a value set by the parsed TeX overrides the surrounding text's
                    // value.
                    Format2 myFormat = new SimpleFormat(commonFormat);
                    myFormat.copyValuesFrom(f.getFormat());
                    f.applyFormat(myFormat, 0, f.length());
                    FormatUtils.shrinkScriptStyleTimes((Element2) f, scriptStyleDiff);
                }
                // 4. paste it:
                insertWrapped(result);
            } catch (TeXFormulaParser.TeXParseException e) {
                // The fallback yields paragraphs. Each is given the caret's format with
                // applyFormat(..., true) and passed the same script-style count as the block path.
                List<Paragraph> paragraphs = TeXFormulaParser.parseTeX(texString);

                for (Paragraph p : paragraphs) {
                    p.applyFormat(commonFormat, true);
                    FormatUtils.shrinkScriptStyleTimes(p, scriptStyleDiff);
                }
                // A caret directly inside a Paragraph keeps the paragraph breaks of the parsed
                // text; elsewhere all paragraphs are merged into one wrapped run.
                if (caretPosition.block.getContainer() instanceof Paragraph) {
                    insertIntoBox(paragraphs);
                } else {
                    insertFlattened(paragraphs);
                }
            }
        } finally {
            finishEdit();
            endTransaction();
        }
    }

    private void insertIntoBox(final List<Paragraph> paragraphs) {
        // The placeholder goes in at the caret with the caret block's format before any parsed
        // content.
        final Placeholder h = new Placeholder();
        h.getFormat().copyValuesFrom(caretPosition.block.getFormat());
        ((TextBlock) caretPosition.block).insertBlocks(caretPosition.offset, Collections.singletonList(h));

        final Paragraph last;
        // The last paragraph is fetched so no break follows it; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        last = paragraphs.get(paragraphs.size()-1);

        for (Paragraph p : paragraphs) {
            List contents = new ArrayList();

            for (Element2 element : (Iterable<Element2>) p) {
                // Each element is detached from its parsed paragraph before insertion so it ends
                // up with only one container.
                element.clearContainer();
                contents.add(element);
            }
            ((TextBlock) caretPosition.block).insertBlocks(caretPosition.offset, contents);
            
            if (p != last) {
                // Called between paragraphs, so n paragraphs give n-1 breaks, each split at the
                // current caret offset.
                insertParagraphBreak();
            }
        }
    }

    private void insertFlattened(final List<Paragraph> paragraphs) {
        // Every element of every paragraph is collected in order into one list, with paragraph
        // boundaries dropped.
        List contents = new ArrayList();

        for (Paragraph p : paragraphs) {
            for (Element2 element : (Iterable<Element2>) p) {
                element.clearContainer();
                contents.add(element);
            }
        }
        insertWrapped(contents);
    }

    private void insertWrapped(final List<Block> contents) {
        // The capacity counts the two placeholders. An empty contents list still inserts the two
        // placeholders.
        List<Block> wrapped = new ArrayList<Block>(2 + contents.size());
        final Placeholder left  = new Placeholder();
        final Placeholder right = new Placeholder();
        // Both placeholders copy the caret block's format, so the text next to the inserted
        // content keeps the caret's look.
        left.getFormat().copyValuesFrom(caretPosition.block.getFormat());
        right.getFormat().copyValuesFrom(caretPosition.block.getFormat());
        wrapped.add(left);
        wrapped.addAll(contents);
        wrapped.add(right);
        ((TextBlock) caretPosition.block).insertBlocks(caretPosition.offset, wrapped);
    }

    public void setFormat(Format2 format) {
        beginTransaction();
        // Refreshes selectedElements first, so fully selected blocks (or their enclosing boxes)
        // get the whole format, while the two partly selected end blocks are handled by offset
        // below.
        updateSelectionState();
        for (final Block f : (List<Block>) selectedElements) {
            f.applyFormat(format, 0, f.length());
        }
        final Block firstSelection  = caretPosition.block;
        final Block secondSelection = anchorPosition.block;

        if (firstSelection == secondSelection) {
            // With one block, the range runs from the smaller offset to the larger: caret 5 and
            // anchor 2 format offsets 2 to 5.
            firstSelection.applyFormat(format, Math.min(caretPosition.offset, anchorPosition.offset),
                    Math.max(caretPosition.offset, anchorPosition.offset));
        } else if (selectionBackward) {
            // A backward selection starts in the anchor block, so the anchor block is formatted
            // from its offset to the end and the caret block from 0 to the caret offset.
            secondSelection.applyFormat(format, anchorPosition.offset, secondSelection.length());
            firstSelection .applyFormat(format, 0, caretPosition.offset);
        } else {
            firstSelection .applyFormat(format, caretPosition.offset, firstSelection.length());
            secondSelection.applyFormat(format, 0, anchorPosition.offset);
        }
        finishEdit();
        endTransaction();
    }

    @Override
    public void deleteSelection() {
        beginTransaction();
        removeSelectedRanges();
        finishEdit();
        endTransaction();
    }

    @Override
    protected void removeSelectedRanges() {
        // The format and both end paragraphs are read before the base removal, which may change
        // the caret block.
        final Format2 fmt = caretPosition.block.getFormat();
        final Paragraph firstP, lastP;
        
        // Remember the paragraphs at both ends before the selection is removed
        firstP = (caretPosition.block.getContainer() instanceof Paragraph) ? (Paragraph) caretPosition.block.getContainer() : null;
        lastP  = (anchorPosition .block.getContainer() instanceof Paragraph) ? (Paragraph) anchorPosition .block.getContainer() : null;

        super.removeSelectedRanges();

        // After removal the caret may sit on a non-text block. A placeholder with the old format
        // is placed after it when the offset is past 0, before it at offset 0, and both positions
        // collapse onto it.
        if (!(caretPosition.block instanceof TextBlock)) {
            // Need to insert a new TextBlock somewhere
            final Placeholder temp = new Placeholder();
            temp.applyFormat(fmt, 0, temp.length());
            if (0 != caretPosition.offset) {
                caretPosition.block.getContainer().insertAfter(temp, caretPosition.block);
            } else {
                caretPosition.block.getContainer().insertBefore(temp, caretPosition.block);
            }
            caretPosition = new Position2(temp, 0);
            anchorPosition = new Position2(temp, 0);
            // Marks the cached selection as stale because both positions were replaced.
            selectionValid = false;
        }
        // The selection spanned several paragraphs: update the enclosing box
        if ((firstP != lastP) && (null != firstP) && (null != lastP)) {
            // The box two containers above the first paragraph gets its glue recomputed from the
            // content between the two end paragraphs, ordered left to right according to
            // selectionBackward.
            final FormulaBox container = (FormulaBox) firstP.getContainer().getContainer();

            container.setGlue(TextStructures.collectBetween(container,
                    (selectionBackward ? lastP : firstP),(selectionBackward ? firstP : lastP)));
        }
    }

    @Override
    public void finishEdit() {
        selectionNormalizer.normalize();
    }

    @Override
    public void serializeSelection(final Serializer serializer) throws SerializationException {
        // Only a ParagraphSerializer can emit paragraph boundaries, so any other serializer is
        // rejected with IllegalArgumentException.
        if (!(serializer instanceof ParagraphSerializer)) {
            throw new IllegalArgumentException("TeX documents should be " +
                    "serialized using TeXDocumentSerializer!");
        }
        final ParagraphSerializer s = (ParagraphSerializer) serializer;
        final Paragraph firstP, lastP;
        firstP = (caretPosition.block.getContainer() instanceof Paragraph) ? (Paragraph) caretPosition.block.getContainer() : null;
        lastP = (anchorPosition.block.getContainer() instanceof Paragraph) ? (Paragraph) anchorPosition.block.getContainer() : null;

        if (firstP == lastP) {
            super.serializeSelection(s); // Simple serialization of single paragraph
        } else {
            // The left end of the selection is written first: its block from the end offset to the
            // block's end, inside its paragraph.
            if (selectionBackward) {
                s.beginParagraph(lastP);
                s.serialize(anchorPosition.block, anchorPosition.offset, anchorPosition.block.length());
            } else {
                s.beginParagraph(firstP);
                s.serialize(caretPosition.block, caretPosition.offset, caretPosition.block.length());
            }
            // The walk begins right of the left end block and stops on reaching the right end
            // block, so it relies on that block being reachable through getRightBlock.
            final Block first = (selectionBackward ? caretPosition.block : anchorPosition.block);
            final Block last  = (selectionBackward ? anchorPosition.block : caretPosition.block).getRightBlock();
            Paragraph previousP = (selectionBackward ? lastP : firstP);
            Block f = last;

            while (f != first) {
                // Whenever the walk enters a block from another paragraph, the previous paragraph
                // is closed and the new one opened, so paragraphs are never nested in the output.
                if (previousP != f.getContainer()) {
                    s.endParagraph(previousP);
                    previousP = (Paragraph) f.getContainer();
                    s.beginParagraph(previousP);
                }
                s.serialize(f, 0, f.length());
                f = f.getRightBlock();
            }
            // The right end block is written only up to its offset. Its paragraph is opened first
            // if the walk never reached it.
            if (selectionBackward) {
                if (previousP != firstP) {
                    s.endParagraph(previousP);
                    s.beginParagraph(firstP);
                }
                s.serialize(caretPosition.block, 0, caretPosition.offset);
                s.endParagraph(firstP);
            } else {
                if (previousP != lastP) {
                    s.endParagraph(previousP);
                    s.beginParagraph(lastP);
                }
                s.serialize(anchorPosition.block, 0, anchorPosition.offset);
                s.endParagraph(lastP);
            }
        }
    }

    @Override
    public void stateChanged(final ChangeEvent customFlag) {
        // After the base handling, a caret that landed on a non-text block is moved into text.
        super.stateChanged(customFlag);
        snapCursorToText();
    }

    /**
     * Moves the cursor into a text block when it was placed on a block
     * that is not a text block itself.
     */
    private void snapCursorToText() {
        if (caretPosition.block instanceof TextBlock) {
            return; // Nothing to do here
        }
        // A one-slot array lets the anonymous visitor store its result, since a local variable
        // captured there cannot be reassigned.
        final Position2[] newCP = new Position2[] {null};
        // A caret at the block's end picks the last text block visited, at its end. Otherwise the
        // first one visited is used, at offset 0.
        final boolean right = caretPosition.offset == caretPosition.block.length();

        ((Element2) caretPosition.block).accept(new Visitor.Adapter() {
            @Override
            public void text(TextBlock l) {
                // Without right, only the first visit sets the position; with right, each visit
                // overwrites it, so the last one wins.
                if (null == newCP[0] || right) {
                    newCP[0] = new Position2(l, right ? l.length() : 0);
                }
            }

            @Override
            public void placeholder(final Placeholder placeholder) {
                // Placeholders, references, symbols and images all count as text targets for
                // snapping.
                text(placeholder);
            }

            @Override
            public void reference(final RefBlock mtBlock) {
                text(mtBlock);
            }

            @Override
            public void symbol(final SymbBlock symbBlock) {
                text(symbBlock);
            }

            @Override
            public void image(final ImageBlock imageBlock) {
                text(imageBlock);
            }
        });
        // Fails with IllegalArgumentException when no text-like block was visited.
        if (null == newCP[0]) {
            throw new IllegalArgumentException("Position of cursor was set " +
                    "into a block that can contain no text!");
        }
        // Caret and anchor are set to the same position, so any selection collapses.
        caretPosition = newCP[0];
        anchorPosition = newCP[0];
    }

    @Override
    protected Position2 computeMove(final Position2 pos, final MovementCommand cmd, final boolean shiftDown) {
        final Container2 con = pos.block.getContainer();
        Position2 tmp;

        // Selecting sideways inside a paragraph: use the plain move if it stays in a paragraph
        if (shiftDown && (con instanceof Paragraph)
                && ((MovementCommand.LEFT == cmd) || (MovementCommand.RIGHT == cmd)
                         || (MovementCommand.WORD_LEFT == cmd) || (MovementCommand.WORD_RIGHT == cmd))) {
            tmp = computeMove(pos, cmd, false);
            if (tmp.block.getContainer() instanceof Paragraph) {
                return tmp;
            }
        }
        if (shiftDown) {
            switch (cmd) {
                case START_OF_LINE:
                    // Extending to line start or end passes true so the navigator knows a
                    // selection is being extended; other shifted moves go through resolveMove.
                    return cursorMover.moveLeftOut(pos, true);
                case END_OF_LINE:
                    return cursorMover.moveRightOut(pos, true);
                default:
                    return resolveMove(pos, cmd);
            }
        } else {
            switch (cmd) {
                case START_OF_LINE:
                    return cursorMover.moveLeftOut(pos, false);
                case END_OF_LINE:
                    return cursorMover.moveRightOut(pos, false);
                case DONT_MOVE:
                    return pos;
                case LEFT:
                    return cursorMover.moveLeft(pos);
                case RIGHT:
                    return cursorMover.moveRight(pos);
                case LINE_UP:
                    return cursorMover.moveUp(pos);
                case LINE_DOWN:
                    return cursorMover.moveDown(pos);
                case WORD_LEFT:
                    return cursorMover.wordLeft(pos);
                case WORD_RIGHT:
                    return cursorMover.wordRight(pos);
                default:
                    // An unknown command is printed to standard output and the caret stays where
                    // it is.
                    System.out.println("Oops, unhandled movement command " + cmd);
                    return pos;
            }
        }
    }

    protected static Position2 resolveMove(final Position2 cur, final MovementCommand cmd) {
        // Passes straight to the base class's static resolveMove.
        return BaseCursor.resolveMove(cur, cmd);
    }

    private void insertParagraphBreak() {
        // Breaks are only inserted into text blocks, and only when the block's container is a
        // Paragraph; otherwise nothing happens.
        if (!(caretPosition.block instanceof TextBlock)) {
            // Paragraph breaks can only be inserted into text blocks.
            return;
        }
        if (caretPosition.block.getContainer() instanceof Paragraph) {
            final Paragraph oldCurrentP = (Paragraph) caretPosition.block.getContainer();
            final FormulaBox con = (FormulaBox) oldCurrentP.getContainer().getContainer();
            final boolean updatePosition;

            // At offset 0 the caret stays ahead of the new break; at any other offset it is moved
            // right afterwards to cross the break.
            updatePosition = !(0 == caretPosition.offset);
            if (0 == caretPosition.offset) {
                con.insertBefore(oldCurrentP, caretPosition.block);
            } else if (caretPosition.block.length() == caretPosition.offset) {
                con.insertAfter(oldCurrentP, caretPosition.block);
            } else {
                // We're in the middle
                if (caretPosition.block instanceof TextBlock) {
                    TextBlock caret = (TextBlock) caretPosition.block;
                    // Splitting "hello" at offset 2 gives "he" and "llo". Both copy the original
                    // block through the constructor's second argument, and the break goes after
                    // "he".
                    final TextBlock left  = new TextBlock(caret.getString().substring(0, caretPosition.offset), caret);
                    final TextBlock right = new TextBlock(caret.getString().substring(   caretPosition.offset), caret);

                    oldCurrentP.splitBlock(caret, Arrays.asList(left, right));
                    con.insertAfter(oldCurrentP, left);
                } else {
                    // Unreachable: the caret block was checked above.
                    return;
                }
            }
            if (updatePosition) {
                moveCaret(MovementCommand.RIGHT);
            }
        }
    }

    @Override
    protected void updateSelectionState() {
        // The base list is rebuilt: blocks in the caret block's container or in a Paragraph stay
        // as they are, and other blocks are replaced by their enclosing box.
        super.updateSelectionState();
        final List<Block> newList = new ArrayList<Block>(selectedElements.size());
        BoxToBlockWrapper lastBox = null;

        for (Block current : (List<Block>) selectedElements) {
            if (current.getContainer() == caretPosition.block.getContainer()
                    || current.getContainer() instanceof Paragraph) {
                newList.add(current);
            } else {
                BoxToBlockWrapper neu = findEnclosingBox(current);

                // Consecutive blocks from the same box add that box once; the check only compares
                // with the previous box added.
                if (neu != lastBox) {
                    newList.add(neu);
                    lastBox = neu;
                }
            }
        }
        selectedElements = newList;
    }

    private BoxToBlockWrapper findEnclosingBox(final Block block) {
        // Walks up from the block's container to the first BoxToBlockWrapper whose own container
        // is the caret block's container, and throws IllegalStateException if the chain ends
        // without one.
        tex.tree.Element2 tem = block.getContainer();
        BoxToBlockWrapper neu = null;

        while (null != tem) {
            if (tem instanceof BoxToBlockWrapper) {
                BoxToBlockWrapper tmp = (BoxToBlockWrapper) tem;
                if (tem.getContainer() == caretPosition.block.getContainer()) {
                    neu = tmp;
                    break;
                }
            }
            tem = tem.getContainer();
        }
        if (null == neu) {
            throw new IllegalStateException("Text block " + block
                    + " is expected to be contained in box, but it is not.");
        }
        return neu;
    }
}
