/*
 * Writes a document tree as plain text into one StringBuilder that is never cleared. Only text,
 * reference, symbol and image are overridden, and each appends a string. Every other element is
 * handled by Visitor.Adapter's inherited methods, and the paragraph hooks write nothing. serialize
 * records a character range only when its root is exactly a TextBlock, then starts the visit with
 * accept.
 */
package rus.sketchpad.gui.text.serialization;

import tex.tree.Element2;
import rus.sketchpad.gui.text.flavours.text.structure.ImageBlock;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.RefBlock;
import rus.sketchpad.gui.text.flavours.text.structure.SymbBlock;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import tex.TexComponent;
import tex.Visitor;

/**
 * Plain text serializer. Ignores everything but {@link ImageBlock},
 * {@link RefBlock}, {@link SymbBlock}, {@link TextBlock} elements.
 */

/**
 * Sohranenie dokumenta v plain TEXT'e
 *
 */
public class PlainTextSerializer extends Visitor.Adapter implements
        ParagraphSerializer {

    private final StringBuilder result = new StringBuilder();

    // Optional start and end offsets in case of partial serialization
    private transient Integer startOffset;
    /**
     * Set together by serialize. When they are null, text writes the block's whole string.
     */
    private transient Integer endOffset;

    public void beginParagraph(Paragraph recipient) {
    }

    public void endParagraph(Paragraph recipient) {
    }

    public void serialize(Element2 recipient, int startOffset, int endOffset)
            throws SerializationException {
        // Exact class comparison; any other root clears the range, so an earlier call's offsets
        // are not reused.
        if (recipient.getClass() == TextBlock.class) {
            this.startOffset = Integer.valueOf(startOffset);
            this.endOffset = Integer.valueOf(endOffset);
        } else {
            this.startOffset = null;
            this.endOffset = null;
        }
        ((TexComponent) recipient).accept(this);
    }

    public String getResult() {
        return result.toString();
    }

    /**
     * Text to plain text
     */
    @Override
    public void text(TextBlock block) {
        int curStartOffset;
        int curEndOffset;
        if (null != startOffset && null != endOffset) {
            curStartOffset = startOffset.intValue();
            curEndOffset = endOffset.intValue();
        } else {
            curStartOffset = 0;
            curEndOffset = block.getString().length();
        }
        String s = block.getString();
        // String.substring throws if the range falls outside the string or start exceeds end.
        s = s.substring(curStartOffset, curEndOffset);
        // Only the minus sign is normalized; dashes and non-breaking spaces pass through
        // unchanged.
        s = s.replaceAll("\u2212", "-"); // minus --> hyphen
        result.append(s);
    }

    /**
     * Reference block to plain text
     */
    @Override
    public void reference(RefBlock recipient) {
        RefBlock rtb = recipient;
        // Uses getString2, the same accessor the LaTeX output puts inside \ref.
        String s = rtb.getString2();
        result.append(s);
    }

    /**
     * Symbol to plain text
     */
    @Override
    public void symbol(SymbBlock block) {
        result.append(block.getString());
    }

    /**
     * Imageblock to plain text
     */
    @Override
    public void image(ImageBlock recipient) {
        ImageBlock ib = recipient;
        // Uses getText here, whereas the LaTeX output writes getString inside \imageref.
        result.append(ib.getText());
    }

}
