package tex;

import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.ScriptStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.flavours.text.structure.AlignmentFormat;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.VBox;
import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;

/**
 * The top of a TeX document: its paragraphs stacked top to bottom, each wrapped as one block.
 * Paragraph breaks split a paragraph in two here, and removing a break glues paragraphs again.
 */
public class FormulaBox extends VBox {
	private TextDocument document;

	public FormulaBox(final List paragraphs) {
		// An empty list is swapped for one placeholder paragraph, so the box always starts with at
		// least one block.
		super(paragraphs.isEmpty() ? Collections.singletonList(emptyParagraph()) : paragraphs, false);
		// The document's top level is in display style, which the formats of its parts are
		// counted from (as every new container's placeholder).
		getFormat().setValue(FontFormat.SCRIPT_STYLE, ScriptStyle.D);
	}

	/** The placeholder of an empty document: a left-aligned paragraph, as the parser's paragraphs are. */
	private static Paragraph emptyParagraph() {
		final Paragraph paragraph = new Paragraph();
		paragraph.getFormat().setAlignment(AlignmentFormat.Alignment.LEFT);
		return paragraph;
	}

	public void setDocument(final TextDocument document) {
		this.document = document;
	}

	/**
	 * The box is the root of its tree, so it answers for the document itself.
	 */
	@Override
	public TextDocument getRoot() {
		return document;
	}

	@Override
	public void accept(final Visitor visitor) {
		visitor.toplevelFrame(this);
	}

	public Paragraph getCellAbove(final Paragraph paragraph) {
		// The blocks list holds wrappers, so the paragraph's wrapper is what gets looked up. A
		// paragraph not in this box gives -1 and so null, like the first one.
		final int index = blocks.indexOf(paragraph.getContainer());
		return index > 0 ? paragraphAt(index - 1) : null;
	}

	public Paragraph getCellBelow(final Paragraph paragraph) {
		final int index = blocks.indexOf(paragraph.getContainer());
		// Both the last paragraph and a paragraph not found (-1) give null.
		return (index >= 0 && index < blocks.size() - 1) ? paragraphAt(index + 1) : null;
	}

	public List getParagraphs() {
		final List result = new ArrayList(blocks.size());
		for (int i = 0; i < blocks.size(); i++) {
			result.add(paragraphAt(i));
		}
		return result;
	}

	/**
	 * Breaks the paragraph just before the block: the block starts the new second paragraph.
	 */
	public void insertBefore(final Paragraph paragraph, final Block block) {
		final Block wrapper = (Block) paragraph.getContainer();
		// The paragraph's wrapper is the block this box holds, so it is the one replaced by the
		// split pieces.
		splitBlock(wrapper, wrap(paragraph.splitAt(block)));
	}

	/**
	 * Breaks the paragraph just after the block: the block ends the first paragraph.
	 */
	public void insertAfter(final Paragraph paragraph, final Block block) {
		final Block wrapper = (Block) paragraph.getContainer();
		splitBlock(wrapper, wrap(paragraph.splitAfter(block)));
	}

	/**
	 * Glues the given consecutive paragraphs into one, which takes the first one's format.
	 */
	public void setGlue(final List paragraphs) {
		// With fewer than two paragraphs there is nothing to glue, and the box is left as it is.
		if (paragraphs.size() < 2) {
			return;
		}
		// The wrappers are read before Paragraph.merge runs, because they are the blocks this box
		// holds and coalesceBlocks works on.
		final List wrappers = new ArrayList(paragraphs.size());
		for (Iterator i = paragraphs.iterator(); i.hasNext();) {
			wrappers.add(((Paragraph) i.next()).getContainer());
		}
		final Paragraph merged = Paragraph.merge(paragraphs);
		coalesceBlocks(wrappers, new BoxToBlockWrapper(merged));
	}

	/**
	 * Puts the replacement paragraphs where the replaced consecutive paragraphs stand.
	 */
	public void replaceParagraphs(final List replaced, final List replacement) {
		final List oldWrappers = new ArrayList(replaced.size());
		for (Iterator i = replaced.iterator(); i.hasNext();) {
			oldWrappers.add(((Paragraph) i.next()).getContainer());
		}
		final List newWrappers = wrap(replacement);
		// A single replaced paragraph is split in place into the new ones. Several are coalesced
		// into the first new one, and the rest follow it. In that case the replacement must not be
		// empty, or get(0) throws.
		if (1 == oldWrappers.size()) {
			splitBlock((Block) oldWrappers.get(0), newWrappers);
			return;
		}
		final Block first = (Block) newWrappers.get(0);
		coalesceBlocks(oldWrappers, first);
		if (newWrappers.size() > 1) {
			appendBlocks(newWrappers.subList(1, newWrappers.size()), first);
		}
	}

	@Override
	public void insertAfter(final List blocks, final Block left) {
		// The blocks go in as given, without wrapping. paragraphAt casts every block to
		// BoxToBlockWrapper, so they must already be paragraph wrappers.
		appendBlocks(blocks, left);
	}

	private Paragraph paragraphAt(final int index) {
		// A block here that is not a wrapper around a Paragraph throws ClassCastException.
		return (Paragraph) ((BoxToBlockWrapper) blocks.get(index)).getStructure();
	}

	private static List wrap(final List paragraphs) {
		final List result = new ArrayList(paragraphs.size());
		for (Iterator i = paragraphs.iterator(); i.hasNext();) {
			final Paragraph p = (Paragraph) i.next();
			// A paragraph taken back by undo still sits in its old wrapper.
			if (p.getContainer() instanceof BoxToBlockWrapper) {
				result.add(p.getContainer());
			} else {
				result.add(new BoxToBlockWrapper(p));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "formula[" + blocks.size() + " paragraphs]";
	}
}
