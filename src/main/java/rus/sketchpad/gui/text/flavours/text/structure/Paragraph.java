/*
 * A horizontal block that always keeps text blocks at its ends and joins its edge children to the
 * neighbouring paragraphs. This lets left and right links run across paragraph boundaries.
 * splitAt, splitAfter and merge clear the container links of this paragraph's blocks and hand
 * those blocks to new Paragraphs that copy the donor's format. getView caches one
 * ParagraphRenderer per target in renderCache.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;
import tex.Visitor;

public class Paragraph extends HorizontalBlock {
    /**
     * Created once from the inherited format, after the superclass constructor has run; getFormat
     * returns this object.
     */
    private final AlignmentFormat paragraphStyle = AlignmentFormat.wrap4(format);

    public Paragraph() {
        // An empty list leaves the boundary rule to supply a spacer block.
        this(Collections.EMPTY_LIST);
    }

    public Paragraph(List blocks) {
        super(blocks, true);
    }

    /**
     * The donor's format is copied after the boundary spacers are already in place, so those
     * spacers keep the formats they took from their neighbours.
     */
    private Paragraph(List blocks, Paragraph donorParagraph) {
        this(blocks);
        format.copyValuesFrom(donorParagraph.getFormat());
    }

    @Override
    public void setAdjacentTopBlock(Block topBlock) {
        super.setAdjacentTopBlock(topBlock);
        // The top block must be a BoxToBlockWrapper around a Paragraph, or the casts throw. The
        // first child's left neighbour becomes the last child of the paragraph above; null clears
        // that link.
        if (null != topBlock) {
            Paragraph para = (Paragraph) ((BoxToBlockWrapper) topBlock).getStructure();
            ((Block) blocks.get(0)).setAdjacentLeftBlock((Block) para.blocks.get(para.blocks.size() - 1));
        } else {
            ((Block) blocks.get(0)).setAdjacentLeftBlock(null);
        }
    }

    @Override
    public void setAdjacentBottomBlock(Block bottomBlock) {
        super.setAdjacentBottomBlock(bottomBlock);
        // Mirrors setAdjacentTopBlock: the last child's right neighbour becomes the first child of
        // the paragraph below.
        if (null != bottomBlock) {
            Paragraph para = (Paragraph) ((BoxToBlockWrapper) bottomBlock).getStructure();
            ((Block) blocks.get(blocks.size() - 1)).setAdjacentRightBlock((Block) para.blocks.get(0));
        } else {
            ((Block) blocks.get(blocks.size() - 1)).setAdjacentRightBlock(null);
        }
    }

    /**
     * The block starts the second paragraph. For example, [a,b,c] split at b gives [a] and [b,c];
     * split at a gives [spacer] and [a,b,c]. Container links are cleared first because the new
     * paragraphs claim the blocks.
     */
    public List splitAt(Block block) {
        for (Iterator iterator = blocks.iterator(); iterator.hasNext();)
            ((Block) iterator.next()).clearContainer();
        int cusp = blocks.indexOf(block);
        Paragraph after = new Paragraph(blocks.subList(cusp, blocks.size()), this);
        Paragraph before;
        if (0 != cusp) {
            before = new Paragraph(blocks.subList(0, cusp), this);
        } else {
            Placeholder spacer = new Placeholder();
            spacer.getFormat().copyValuesFrom(block.getFormat());
            before = new Paragraph(Collections.singletonList(spacer), this);
        }
        return Arrays.asList(before, after);
    }

    /**
     * The block ends the first paragraph. For example, [a,b,c] split after b gives [a,b] and [c];
     * split after c gives [a,b,c] and [spacer].
     */
    public List splitAfter(Block block) {
        for (Iterator iterator = blocks.iterator(); iterator.hasNext();)
            ((Block) iterator.next()).clearContainer();
        int cusp = blocks.indexOf(block);
        int wok = blocks.size() - 1;
        Paragraph before = new Paragraph(blocks.subList(0, cusp + 1), this);
        Paragraph after;
        if (wok != cusp) {
            after = new Paragraph(blocks.subList(cusp + 1, blocks.size()), this);
        } else {
            Placeholder spacer = new Placeholder();
            spacer.getFormat().copyValuesFrom(block.getFormat());
            after = new Paragraph(Collections.singletonList(spacer), this);
        }
        return Arrays.asList(before, after);
    }

    /**
     * Concatenates the paragraphs' blocks in list order into one paragraph that takes its format
     * from the first paragraph. For example, [a],[b,c] merges to [a,b,c].
     */
    public static Paragraph merge(List couplets) {
        List mergedBlocks = new ArrayList();
        for (Iterator iterator = couplets.iterator(); iterator.hasNext();) {
            Paragraph paragraph = (Paragraph) iterator.next();
            mergedBlocks.addAll(paragraph.blocks);
            for (Iterator iterator2 = paragraph.blocks.iterator(); iterator2.hasNext();)
                ((Block) iterator2.next()).clearContainer();
        }
        return new Paragraph(mergedBlocks, (Paragraph) couplets.get(0));
    }

    @Override
    public AlignmentFormat getFormat() {
        return paragraphStyle;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.paragraph(this);
    }

    @Override
    public ParagraphRenderer getView(RenderTarget target) {
        // The cache is keyed by target; a miss builds and stores a new renderer.
        BlockContainer.ContainerRenderer drawable = (BlockContainer.ContainerRenderer) renderCache.get(target);
        if (null == drawable) {
            drawable = new ParagraphRenderer(this, target);
            renderCache.put(target, drawable);
        }
        return (ParagraphRenderer) drawable;
    }

    @Override
    public String toString() {
        return "para[" + blocks.size() + " blocks]";
    }

}
