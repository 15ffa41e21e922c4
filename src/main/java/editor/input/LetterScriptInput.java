/*
 * Turns typing around subscripts into structural edits. A digit after a letter outside any indexed
 * expression opens a new subscript, while typing inside one can split the caret's text block into
 * a new base-and-subscript pair beside it. handle works out whether the character before the caret
 * is a letter, finds the nearest IndexedExpression with findIndexParent, and routes to
 * insertScriptPlaceholder, handleDigitAfterScript or handleLetterBeforeScript; the last two share
 * insertScriptAround. Each new script comes from a TeX string holding a fresh placeholder id, and
 * the caret is moved into that placeholder before the character is typed.
 */
package editor.input;

import java.util.List;

import rus.sketchpad.gui.text.editor.MovementCommand;
import rus.sketchpad.gui.text.flavours.text.input.TeXFormulaParser;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.ScriptStyle;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.gui.text.ui.editorActions.TeXAction;
import rus.sketchpad.view.ObjectFormatters;

import app.colors.TexText;
import tex.EditorBox;
import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Container2;
import tex.tree.Element2;
import tex.tree.Position2;

public class LetterScriptInput implements InputHandler {
    public static final InputHandler INSTANCE = new LetterScriptInput();

    private LetterScriptInput() {
    }

    @Override
    public boolean handle(String input, EditorBox editor) throws TeXFormulaParser.TeXParseException {
        Block currentBlock = editor.getCaret().block;

        if (!(currentBlock instanceof TextBlock)) {
            return false;
        }

        // The previous character is the one left of the caret in this block. At offset 0 it is the
        // last character of a TextBlock directly to the left; an empty or non-text left block
        // leaves it false.
        boolean prevCharIsLetter = false;
        if (0 != editor.getCaret().offset) {
            char prevCharacter = ((TextBlock) currentBlock).getString().charAt(editor.getCaret().offset - 1);
            prevCharIsLetter = Character.isLetter(prevCharacter);
        } else if (currentBlock.getLeftBlock() instanceof TextBlock) {
            String leftText = ((TextBlock) currentBlock.getLeftBlock()).getString();
            prevCharIsLetter = 0 != leftText.length() && Character.isLetter(leftText.charAt(leftText.length() - 1));
        }

        boolean thisCharIsDigit = Character.isDigit(input.charAt(0));

        if (null == findIndexParent(currentBlock)) {
            // Outside a script a digit after a letter starts a subscript
            if (thisCharIsDigit) {
                if ((prevCharIsLetter) && insertScriptPlaceholder(editor, input)) {
                    return true;
                }
            }
        } else {
            // If in script than try to set indexed
            if (thisCharIsDigit) {
                if ((prevCharIsLetter) && handleDigitAfterScript(editor, input)) {
                    return true;
                }
            } else {
                // Inside an indexed expression a non-digit goes to handleLetterBeforeScript
                // whatever precedes it, while a digit that does not follow a letter is declined.
                if (handleLetterBeforeScript(editor, input)) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Walks up the getContainer chain starting with elem itself and returns the nearest
     * IndexedExpression, or null when the chain ends. handle relies on that null to tell typing
     * outside a script from typing inside one.
     */
    private IndexedExpression findIndexParent(Element2 elem) {
        while (null != elem) {
            if (elem instanceof IndexedExpression) {
                return (IndexedExpression) elem;
            }
            elem = elem.getContainer();
        }
        return null;
    }

    /**
     * Acts only when the caret's TextBlock sits directly in the base block of the nearest
     * IndexedExpression and is that block's only child. At the end of the block the caret moves
     * LINE_DOWN and the digit is inserted at offset 0 of whichever block then holds the caret;
     * otherwise insertScriptAround runs with tail set. The findIndexParent result is used without
     * a null check, so callers must already have found an IndexedExpression.
     */
    private boolean handleDigitAfterScript(EditorBox editor, String input) throws TeXFormulaParser.TeXParseException {
        Position2 insertPos = editor.getCaret();
        IndexedExpression indexExpression = findIndexParent(insertPos.block);

        boolean inLowerIndex = indexExpression.getBaseBlock() == insertPos.block.getContainer();
        if (!inLowerIndex) {
            return false;
        }

        // We should be the only block
        if (1 != indexExpression.getBaseBlock().blockCount() ||
                !(insertPos.block instanceof TextBlock)) {
            return false;
        }

        TextBlock textBlock = (TextBlock) insertPos.block;

        if (insertPos.offset == insertPos.block.length()) {
            editor.moveCursor(MovementCommand.LINE_DOWN);
            editor.getCaret().block.insertText(0, input);
            return true;
        }

        insertScriptAround(textBlock, editor, input, true);
        return true;
    }

    /**
     * Acts only when the caret's TextBlock sits directly in the bottom-right corner block of the
     * nearest IndexedExpression and is its only child. At offset 0 the character is typed in
     * place, after a LINE_UP move if the block is an empty Placeholder; elsewhere
     * insertScriptAround runs with tail cleared.
     */
    private boolean handleLetterBeforeScript(EditorBox editor, String input) throws TeXFormulaParser.TeXParseException {
        Position2 insertPos = editor.getCaret();
        IndexedExpression indexExpression = findIndexParent(insertPos.block);

        boolean inLowerIndex = indexExpression.getCornerBlock(IndexedExpression.IndexLocation.BR) == insertPos.block.getContainer();
        if (!inLowerIndex) {
            return false;
        }

        // We should be the only block
        if (1 != indexExpression.getCornerBlock(IndexedExpression.IndexLocation.BR).blockCount() ||
                !(insertPos.block instanceof TextBlock)) {
            return false;
        }

        TextBlock textBlock = (TextBlock) insertPos.block;

        if (0 == insertPos.offset) {
            // Move out of an empty placeholder
            boolean shouldMoveUp = false;
            if (insertPos.block instanceof Placeholder) {
                shouldMoveUp = ((Placeholder) insertPos.block).empty();
            }
            if (shouldMoveUp) editor.moveCursor(MovementCommand.LINE_UP);
            editor.typeText(input);
            return true;
        }

        insertScriptAround(textBlock, editor, input, false);
        return true;
    }

    /**
     * Splits textBlock at the caret into a new indexed expression. With tail set, the text before
     * the caret becomes the base over an empty placeholder subscript; for example, base "ab" with
     * the caret at 1 gives "${a}_{\placeholder{id}}$". Without tail, the text after the caret
     * becomes the subscript under an empty placeholder base. The current IndexedExpression's
     * container must be a BoxToBlockWrapper, and the parsed blocks go into that wrapper's own
     * container.
     */
    private void insertScriptAround(TextBlock textBlock, EditorBox editor, String input, boolean tail) throws TeXFormulaParser.TeXParseException {
        Position2 insertPos = editor.getCaret();
        IndexedExpression indexExpression = findIndexParent(insertPos.block);

        String tailOrHead;

        if (tail) {
            tailOrHead = textBlock.getString().substring(0, insertPos.offset);
            textBlock.setRange(0, insertPos.offset);
        } else {
            tailOrHead = textBlock.getString().substring(insertPos.offset);
            textBlock.setRange(insertPos.offset, textBlock.length());
        }

        // The fresh id lets moveCursorIntoPlaceholder find exactly this placeholder once the
        // blocks are inserted.
        String nextPlaceholderId = TeXAction.nextPlaceholderId();
        String texToInsert;
        if (tail) {
            // Insert before script
            // $ {head}_{\placeholder{id}} $
            texToInsert = String.format("${%s}_{\\placeholder{%s}}$", TexText.escapeTex(tailOrHead), nextPlaceholderId);
        } else {
            // Insert after script
            // $ {\placeholder{id}}_{head} $
            texToInsert = String.format("${\\placeholder{%s}}_{%s}$", nextPlaceholderId, TexText.escapeTex(tailOrHead));
        }

        List<Block> list = TeXFormulaParser.parseTeXWithOptions(texToInsert, true);
        // Inserted items are not in script style
        Format2 itemsFormat = new SimpleFormat(textBlock.getFormat());
        itemsFormat.clearValue(FontFormat.SCRIPT_STYLE);

        for (Block block : list) {
            block.applyFormat(itemsFormat, 0, block.length());
        }

        BoxToBlockWrapper wrapperIndex = (BoxToBlockWrapper) indexExpression.getContainer();
        if (tail) {
            wrapperIndex.getContainer().insertBlocks(list, wrapperIndex);
        } else {
            wrapperIndex.getContainer().appendBlocks(list, wrapperIndex);
        }

        // The placeholder is searched for under the wrapper's container, where the new blocks were
        // just added.
        TeXAction.moveCursorIntoPlaceholder(editor, (tex.Element2) wrapperIndex.getContainer(), nextPlaceholderId);
        // For a new placeholder base (tail cleared), a character that is not an italic letter is
        // inserted as TeX forced to italic. For a new placeholder subscript, the caret block's
        // ITALIC value is cleared before typing.
        if (tail == false) {
            if (ObjectFormatters.isItalicLetter(input.charAt(0))) {
                editor.typeText(input);
            } else {
                editor.insertTeX(String.format("\\styled[italic=true]{%s}", TexText.escapeTex(input)));
            }
        } else {
            editor.getCaret().block.getFormat().clearValue(FontFormat.ITALIC);
            editor.typeText(input);
        }


    }

    /**
     * Applies only when the caret block's script style is ScriptStyle.D. For example, typing "1"
     * after "x" inserts "${}_{\placeholder{id}}$" at the caret and types "1" into that
     * placeholder. The placeholder block takes the original block's format with SCRIPT_STYLE
     * cleared and ITALIC set to false.
     */
    private boolean insertScriptPlaceholder(EditorBox editor, String input) throws TeXFormulaParser.TeXParseException {
        Block cb = editor.getCaret().block;

        ScriptStyle style = FontFormat.getScriptStyleOf(cb.getFormat());
        if (ScriptStyle.D != style) return false;

        if (!(cb instanceof TextBlock)) return false;

        // The container is captured before insertTeX, so the placeholder search starts where the
        // caret was when the digit was typed.
        Container2 container = cb.getContainer();
        String nextPlaceholderId = TeXAction.nextPlaceholderId();
        editor.insertTeX(String.format("${}_{\\placeholder{%s}}$", nextPlaceholderId));

        TeXAction.moveCursorIntoPlaceholder(editor, (tex.Element2) container, nextPlaceholderId);

        Format2 itemsFormat = new SimpleFormat(cb.getFormat());
        itemsFormat.clearValue(FontFormat.SCRIPT_STYLE);
        itemsFormat.setValue(FontFormat.ITALIC, false);

        editor.getCaret().block.getFormat().copyValuesFrom(itemsFormat);
        editor.typeText(input);
        return true;
    }
}
