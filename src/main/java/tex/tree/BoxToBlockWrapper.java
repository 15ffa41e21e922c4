/*
 * Lets a whole BlockContainer sit in a line of text as one block of length 1. Structural edits,
 * neighbour links, iteration, visitors and the format all go straight to the wrapped structure.
 * Text edits either remove the whole wrapper or throw. Views are cached per render target, and
 * each takes its size, cursors and locations from the structure's view for that target,
 * highlighting the box when its one character is selected.
 */
package tex.tree;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.format.Format2;
import tex.Visitor;

public class BoxToBlockWrapper extends AbstractBlock
		implements
			tex.Element2,
			Container2 {
	final BlockContainer structure;
	/**
	 * Keys are held weakly and values strongly, and an entry is purged once its render target is
	 * garbage collected, so a cached view lasts only as long as its target.
	 */
	private final transient Map views = new ReferenceMap(
		ReferenceMap.WEAK, ReferenceMap.HARD, true);

	public BoxToBlockWrapper(final BlockContainer containee) {
		structure = containee;
		// The wrapper becomes the structure's container, so calls the structure makes on its
		// container land on this wrapper.
		structure.setContainer(this);
	}

	public BlockContainer getStructure() {
		return structure;
	}

	@Override
	public Format2 getFormat() {
		// The wrapper's own SimpleFormat is bypassed; format reads go to the structure.
		return structure.getFormat();
	}

	@Override
	public void addListener(final Visitor listener) {
		structure.addListener(listener);
	}

	@Override
	public Iterator iterator() {
		return structure.iterator();
	}

	/**
	 * The wrapper is transparent to visitors: they see the wrapped structure.
	 */
	public void accept(final Visitor visitor) {
		structure.accept(visitor);
	}

	@Override
	public void setAdjacentLeftBlock(final Block b) {
		// Each neighbour is recorded both on the wrapper and on the wrapped structure, so both
		// report the same neighbour.
		super.setAdjacentLeftBlock(b);

		structure.setAdjacentLeftBlock(b);
	}

	@Override
	public void setAdjacentRightBlock(final Block b) {
		super.setAdjacentRightBlock(b);

		structure.setAdjacentRightBlock(b);
	}

	@Override
	public void setAdjacentTopBlock(final Block b) {
		super.setAdjacentTopBlock(b);

		structure.setAdjacentTopBlock(b);
	}

	@Override
	public void setAdjacentBottomBlock(final Block b) {
		super.setAdjacentBottomBlock(b);

		structure.setAdjacentBottomBlock(b);
	}

	public void linkHorizontal(final Block left, final Block right) {
		structure.linkHorizontal(left, right);
	}

	public void linkVertical(final Block above, final Block below) {
		structure.linkVertical(above, below);
	}

	public void insertBlocks(final List blocks, final Block right) {
		structure.insertBlocks(blocks, right);
	}

	public void insertBlocksVertically(final List blocks, final Block below) {
		structure.insertBlocksVertically(blocks, below);
	}

	public void replaceBlock(final Block replaced, final Block replacement) {
		structure.replaceBlock(replaced, replacement);
	}

	public void removeBlock(final Block deleted) {
		structure.removeBlock(deleted);
	}

	public void coalesceBlocks(final List blocks, final Block replacement) {
		structure.coalesceBlocks(blocks, replacement);
	}

	public void splitBlock(final Block sourceBlock, final List splitted) {
		structure.splitBlock(sourceBlock, splitted);
	}

	public void applyFormat(final Format2 f, final boolean caret) {
		structure.applyFormat(f, caret);
	}

	public void applyFormat(final Format2 f, final int firstChar, final int lastChar) {
		// Only a range covering the whole single character, 0 to 1, is applied, passed on with
		// caret set to true; any other range is ignored.
		if (0 == firstChar && 1 == lastChar)
			structure.applyFormat(f, true);
	}

	public void insertText(final int index, final String text) {
		throw new IllegalArgumentException("BoxToBlockWrapper can not hold text!");
	}

	public void setRange(final int offset, final int length) {
		// Removing exactly the one character (offset 0, length 1) takes the wrapper out of its
		// container; any other range throws.
		if (0 == offset && 1 == length)
			frame.removeBlock(this);
		else
			throw new IllegalArgumentException(
				"BoxToBlockWrapper can not hold text!");
	}

	public WrapperView getView(final RenderTarget target) {
		// Views are created lazily, one per target, and reused on later calls.
		WrapperView wv = (WrapperView) views.get(target);
		if (null == wv) {
			wv = new WrapperView(target);
			views.put(target, wv);
		}

		return wv;
	}

	@Override
	public TextDocument getRoot() {
		// Needs a container, since it reads the root through frame.
		return frame.getRoot();
	}

	public class WrapperView extends AbstractTextListener implements Locator {
		public WrapperView(final RenderTarget target) {
			super(BoxToBlockWrapper.this, target);
		}

		public Metrics getMetrics() {
			return structure.getView(context).getMetrics();
		}

		public Point2 getPoint(final int index) {
			// Index 0 is the left edge and any other index the right edge, at the structure's
			// current width; a structure 40 wide gives (40, 0) for index 1.
			return 0 == index ? new Point2(0, 0) : new Point2(
				structure.getView(context).getMetrics().width,
				0);
		}

		public Point2 locate(final Element2 e) {
			return structure.getView(context).locate(e);
		}

		public TextCursor getCursor(final Point2 where) {
			return structure.getView(context).getCursor(where);
		}

		public TextCursor getStartPosition() {
			return structure.getView(context).getStartPosition();
		}

		public TextCursor getEndPosition() {
			return structure.getView(context).getEndPosition();
		}

		/**
		 * Nothing is cached in this view, so there is nothing to drop; sizes are always read fresh
		 * from the structure's view.
		 */
		@Override
		protected void update() {}

		@Override
		public void paint(final Graphics2D g, final Rectangle bounds) {
			final int[] selRange = context.selectionRange(BoxToBlockWrapper.this);
			// The box is highlighted only when the selection spans exactly its one character, 0 to
			// 1.
			if (null != selRange && 0 == selRange[0] && 1 == selRange[1]) {
				g.setPaint(app.UiUtils.selectionBackground());
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			}

			structure.getView(context).paint(g, bounds);

			super.paint(g, bounds);
		}
	}

	@Override
	public String toString() {
		return "wrapped[" + structure.toString() + "]";
	}

	public int length() {
		return 1;
	}

	public TextCursor getStartPosition() {
		return structure.getStartPosition();
	}

	public TextCursor getEndPosition() {
		return structure.getEndPosition();
	}
}
