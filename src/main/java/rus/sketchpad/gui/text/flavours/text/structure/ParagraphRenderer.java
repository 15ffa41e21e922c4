/*
 * Lays out a paragraph's blocks in a TextFrame, using the alignment from the target's overridden
 * format and a line breaker that forbids breaks at or beside non-breaking-space blocks. Metrics,
 * hit testing, line lookup and caret movement above or below all delegate to that frame.
 * invalidate re-reads the alignment and relays the frame from index 0.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.Format2;
import tex.tree.Block;
import tex.tree.Element2;
import tex.tree.Position2;
import tex.tree.TextFrame;

public class ParagraphRenderer extends BlockContainer.ContainerRenderer {
    private final Paragraph paragraph;
    private TextFrame layout;

    ParagraphRenderer(Paragraph paragraph, RenderTarget target) {
        super(paragraph, target);
        this.paragraph = paragraph;
        // The target may override the paragraph's format, so the alignment can differ per target.
        Format2 actualFormat = target.overrideFormat(paragraph, paragraph.getFormat());
        AlignmentFormat.Alignment alignment = AlignmentFormat.wrap4(actualFormat).getAlignment();
        layout = new TextFrame(paragraph.blocks, alignment, new NbspChecker(), target);
    }

    public Element2.Metrics getMetrics() {
        return layout.getSize();
    }

    public Element2.Point2 locate(Element2 block) {
        return layout.positionOf(block);
    }

    public TextCursor getCursor(Element2.Point2 point) {
        return layout.hitTest(point);
    }

    public List getLines(Block block) {
        return layout.getLineBlocks(block);
    }

    /**
     * Delegates to getCaretAbove; hitTestAbove depends on this mapping.
     */
    public Position2 getLeftPoint(Block block, float f) {
        return layout.getCaretAbove(block, f);
    }

    /**
     * Delegates to getCaretBelow; hitTestBelow depends on this mapping.
     */
    public Position2 getRightPoint(Block block, float f) {
        return layout.getCaretBelow(block, f);
    }

    /** The blocks on the same line as the block. */
    public List childrenOf(Block block) {
        return getLines(block);
    }

    /** The caret position on the line above the block's, nearest to x; null on the first line. */
    public Position2 hitTestAbove(Block block, float x) {
        return getLeftPoint(block, x);
    }

    /** The caret position on the line below the block's, nearest to x; null on the last line. */
    public Position2 hitTestBelow(Block block, float x) {
        return getRightPoint(block, x);
    }

    @Override
    protected void invalidate() {
        // The format is re-read because the target's override may have changed since the layout
        // was built.
        Format2 actualFormat = locator.overrideFormat(paragraph, paragraph.getFormat());
        AlignmentFormat.Alignment alignment = AlignmentFormat.getAlignment(actualFormat);
        layout.setAlignment(alignment);
        layout.invalidate(0);
    }

    @Override
    public void paint(Graphics2D g, Rectangle where) {
        // The superclass paints first, so the text is drawn over anything it paints.
        super.paint(g, where);
        layout.paint(g, where);
    }

    private class NbspChecker implements TextFrame.LineBreaker {
        // No break at or next to a non-breaking space block.
        public boolean allowsBreakAt(int paragraphIndex) {
            // For example, with [a, nbsp, b], breaks at indexes 0, 1 and 2 are all refused. The
            // size check keeps index+1 in range at the last block.
            if (isNbspAt(paragraphIndex)) return false;
            if (paragraphIndex > 0 && isNbspAt(paragraphIndex - 1))
                return false;
            if (paragraphIndex != paragraph.blocks.size() - 1 &&
                    isNbspAt(paragraphIndex + 1))
                return false;
            return true;
        }

        private boolean isNbspAt(int paragraphIndex) {
            Block b = (Block) paragraph.blocks.get(paragraphIndex);
            // A block counts only when its whole string is the single character U+00A0.
            return (b instanceof TextBlock) && "\u00A0".equals(((TextBlock) b).getString());
        }
    }

}
