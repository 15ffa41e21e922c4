/*
 * Plain-text leaf of the document tree. Edits that put a space next to other text, insert blocks
 * in the middle of the string, or format part of it split this block into new TextBlocks that copy
 * its format, and those replace it in its container. Merging joins an adjacent pair into one block
 * only when both are word-like or both are number-like and their fonts match. Views are cached per
 * render target and create TeXEditor cursors.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.SimpleRenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.view.ObjectFormatters;
import tex.EditorBox;
import tex.Element2;
import tex.Formula;
import tex.Visitor;
import app.textnav.TeXEditor;
import tex.tree.AbstractTextBlock;
import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Indexer;
import tex.tree.StyledText;
import org.apache.commons.collections.iterators.EmptyIterator;

public class TextBlock extends AbstractTextBlock implements Element2 {
    /**
     * Shared render target built from the default formula format. It backs the start and end
     * positions, which are asked for without a view.
     */
    private static final RenderTarget textFactory = new SimpleRenderTarget(Formula.getDefaultFormat());
    /**
     * Tokens that block merging. They are compared against whole normalized strings, so only a
     * single-token string can match.
     */
    private static final String[] specialChars = {"?", "!", "@", "#", "$", "%", "^", "&",
            "8", "9", "0", "-", "+", "=", "[", "]", "{", "}", ";", ":", "'", "\"", "|", "\\", "/", ",", ".", "<", ">"};

    public TextBlock(final String text) {
        super(text);
    }

    public TextBlock(final String text, final TextBlock format) {
        this(text);
        // Only the format values are copied from the given block, and the text comes from the
        // first argument.
        this.format.copyValuesFrom(format.format);
    }

    @Override
    public void insertText(final int position, final String text) {
        // Text is inserted into the string only when neither the inserted text nor the current
        // string is a lone space. Otherwise the new text becomes its own block, so a space always
        // stays separate from other text.
        if (!" ".equals(text) && !" ".equals(string)) {
            super.insertText(position, text);
        } else {
            final TextBlock ins = new TextBlock(text, this);
            if (0 == position) {
                frame.insertBefore(ins, this);
            } else if (length() == position) {
                frame.insertAfter(ins, this);
            } else {
                // A middle position splits the block. For example, inserting " " at 2 in "abcd"
                // gives "ab", " " and "cd".
                final String left = string.substring(0, position);
                final String right = string.substring(position, string.length());
                final TextBlock leftBlock = new TextBlock(left, this);
                final TextBlock rightBlock = new TextBlock(right, this);
                final Container2 container = frame;
                container.replace(this, Arrays.asList(leftBlock, rightBlock));
                container.insertAfter(ins, leftBlock);
            }
        }
    }

    public void insertBlocks(final int position, final List blocks) {
        if (0 == position) {
            // Blocks go before or after this one at the ends. At an inner position the string is
            // split in two and the blocks go between the halves.
            frame.insertBefore(blocks, this);
        } else if (length() == position) {
            frame.insertAfter(blocks, this);
        } else {
            final String left = string.substring(0, position);
            final String right = string.substring(position, string.length());
            final TextBlock leftBlock = new TextBlock(left, this);
            final TextBlock rightBlock = new TextBlock(right, this);
            final Container2 container = frame;
            container.replace(this, Arrays.asList(leftBlock, rightBlock));
            container.insertAfter(blocks, leftBlock);
        }
    }

    @Override
    public void applyFormat(final Format2 format, final int start, final int end) {
        // An empty block, or a range covering the whole string, is formatted in place.
        if (0 == length() || (0 == start && length() == end)) {
            super.applyFormat(format, start, end);
        } else if (start == end) {
            return;
        } else {
            // For example, "hello" with start 1 and end 3 becomes "h", "el" and "lo", and only
            // "el" gets the new format. Pieces with no text are dropped.
            final String leftString = string.substring(0, start);
            final String middleString = string.substring(start, end);
            final String rightString = string.substring(end, string.length());
            TextBlock left = null;
            TextBlock right = null;
            if (0 != leftString.length()) {
                left = new TextBlock(leftString, this);
            }
            if (0 != rightString.length()) {
                right = new TextBlock(rightString, this);
            }
            final TextBlock middle = new TextBlock(middleString, this);
            middle.applyFormat(format, 0, middleString.length());

            if (null != left && null != right) {
                frame.replace(this, Arrays.asList(left, middle, right));
            } else if (null != left) {
                frame.replace(this, Arrays.asList(left, middle));
            } else {
                frame.replace(this, Arrays.asList(middle, right));
            }
        }
    }

    @Override
    public EditorBox getStartPosition() {
        // The cursor is placed at offset 0 on the shared textFactory target.
        return new TeXEditor(textFactory, this, 0);
    }

    @Override
    public EditorBox getEndPosition() {
        return new TeXEditor(textFactory, this, length());
    }

    @Override
    public boolean mergeWithPrevious() {
        // Pairs this block with the block on its right.
        return tryMerge(this, getRightBlock());
    }

    @Override
    public boolean mergeWithNext() {
        return tryMerge(getLeftBlock(), this);
    }

    private boolean tryMerge(final Block leftBlock, final Block rightBlock) {
        // The exact class checks rule out subclasses other than Placeholder, and both blocks must
        // belong to the same container.
        if (null != leftBlock && null != rightBlock &&
                (TextBlock.class == leftBlock.getClass() || Placeholder.class == leftBlock.getClass()) &&
                (TextBlock.class == rightBlock.getClass() || Placeholder.class == rightBlock.getClass()) &&
                leftBlock.getContainer() == rightBlock.getContainer()) {
            // If either block of the pair is a placeholder, it is simply removed and the other
            // block stays as it is.
            if (leftBlock instanceof Placeholder) {
                leftBlock.getContainer().remove(leftBlock);
                return true;
            }
            if (rightBlock instanceof Placeholder) {
                rightBlock.getContainer().remove(rightBlock);
                return true;
            }
            final TextBlock left = (TextBlock) leftBlock;
            final TextBlock right = (TextBlock) rightBlock;
            final String leftStart = ObjectFormatters.normalize(left.string);
            final String rightStart = ObjectFormatters.normalize(right.string);

            // Merging is refused when normalizing leaves nothing of a non-empty string.
            if ((0 == leftStart.length() && 0 != left.string.length()) || (0 == rightStart.length() && 0 != right.getString().length())) {
                return false;
            } else if (isSpecialChar(leftStart) || isSpecialChar(rightStart)) {
                return false;
            } else if ((ObjectFormatters.isWordLike(leftStart) && ObjectFormatters.isWordLike(rightStart))
                    || (ObjectFormatters.isNumberLike(leftStart) && ObjectFormatters.isNumberLike(rightStart))) {
                // When both normalized strings have content, the fonts must match for the merge to
                // go ahead.
                if (0 != leftStart.length() && 0 != rightStart.length()
                        && !FontFormat.equalFontFormats(left.format, right.format)) {
                    return false;
                }
                // The merged block takes the left block's format unless the left block is empty.
                final SimpleFormat f = 0 != left.length() ? left.format : right.format;
                final TextBlock merged = new TextBlock(left.string + right.string);
                merged.format.copyValuesFrom(f);
                // The pair is replaced in the container by one block that holds the concatenated
                // text.
                frame.replace(Arrays.asList(left, right), merged);
            } else {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean isSpecialChar(final String c) {
        for (final String sc : specialChars) {
            if (sc.equals(c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void accept(final Visitor visitor) {
        visitor.text(this);
    }

    @Override
    public Iterator iterator() {
        // A text block is a leaf, so iterating over it yields no children.
        return EmptyIterator.INSTANCE;
    }

    @Override
    public Indexer getView(final RenderTarget factory) {
        Indexer view = (Indexer) renderCache.get(factory);
        if (null == view) {
            view = new TextBlockView(this, factory);
            renderCache.put(factory, view);
        }
        return view;
    }

    @Override
    public String toString() {
        return "TeXDocumentBlock[" + string + "]";
    }

    protected static class TextBlockView extends StyledText {
        TextBlockView(final TextBlock model, final RenderTarget locator) {
            super(model, locator);
        }

        @Override
        public TextCursor getCursor(final Element2.Point2 location) {
            // The caret index is found from the point, and the cursor uses this view's render
            // target rather than the shared one.
            final int caret = indexAt(location);
            return new TeXEditor(locator, (TextBlock) model, caret);
        }

        @Override
        public TeXEditor getStartPosition() {
            final TextBlock block = (TextBlock) model;
            return new TeXEditor(locator, block, 0);
        }

        @Override
        public TeXEditor getEndPosition() {
            final TextBlock block = (TextBlock) model;
            return new TeXEditor(locator, block, block.length());
        }

        @Override
        public void paint(final Graphics2D output, final Rectangle bounds) {
            // The text is painted shifted by the subscript and superscript offsets from the
            // overridden format.
            final FontFormat fmt = FontFormat.wrap(locator.overrideFormat(model, ((TextBlock) model).format));
            final int sup = (int) fmt.getSuperscriptOffset();
            final int sub = (int) fmt.getSubscriptOffset();
            super.paint(output, new Rectangle(bounds.x + sub, bounds.y + sup, bounds.width, bounds.height));
        }
    }
}
