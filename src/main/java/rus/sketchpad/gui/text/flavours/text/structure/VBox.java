/*
 * Stacks child blocks vertically and lays them out top to bottom. Each structural change runs the
 * BlockContainer operation first, then calls linkVertical with the new blocks and the blocks that
 * bound them above and below. Left and right neighbours go to every child, the top neighbour to
 * the first child and the bottom neighbour to the last. Each RenderTarget gets a cached
 * VBoxLayout, which remeasures children from cacheIndex onward and uses cumulative positions for
 * metrics, locating, hit testing and painting.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.ColourFormat;
import rus.sketchpad.gui.text.format.ScriptStyle;
import tex.EditorBox;
import tex.Visitor;
import tex.tree.Block;
import tex.tree.Element2;
import tex.tree.Locator;

public class VBox extends BlockContainer {
	/**
	 * Blank and empty, so no Placeholder is added and there is no first or last child until blocks
	 * are inserted.
	 */
	public VBox() {
		this(Collections.EMPTY_LIST, true);
	}

	public VBox(final List initialChildren, final boolean blank) {
		super(initialChildren, blank);
		// A non-blank box given no children starts with a Placeholder in script style D.
		if (initialChildren.isEmpty() && !blank) {
			final Placeholder child = new Placeholder();
			child.getFormat().setScriptStyle(ScriptStyle.D);
			blocks.add(child);
			child.setContainer(this);
		}
		// Links the initial children with null as the outside neighbour above and below.
		linkVertical(blocks, null, null);
	}

	@Override
	public void setAdjacentLeftBlock(final Block adjacentBlock) {
		final Iterator iter = blocks.iterator();
		while (iter.hasNext()) {
			((Block) iter.next()).setAdjacentLeftBlock(adjacentBlock);
		}
	}

	@Override
	public void setAdjacentRightBlock(final Block adjacentBlock) {
		final Iterator iter = blocks.iterator();
		while (iter.hasNext()) {
			((Block) iter.next()).setAdjacentRightBlock(adjacentBlock);
		}
	}

	/**
	 * Only the first child faces the block above and only the last faces the block below; both
	 * methods need at least one child.
	 */
	@Override
	public void setAdjacentTopBlock(final Block adjacentBlock) {
		((Block) blocks.get(0)).setAdjacentTopBlock(adjacentBlock);
	}

	@Override
	public void setAdjacentBottomBlock(final Block adjacentBlock) {
		((Block) blocks.get(blocks.size() - 1))
				.setAdjacentBottomBlock(adjacentBlock);
	}

	public EditorBox getStartPosition() {
		return (EditorBox) ((Block) blocks.get(0)).getStartPosition();
	}

	public EditorBox getEndPosition() {
		return (EditorBox) ((Block) blocks.get(blocks.size() - 1)).getEndPosition();
	}

	/**
	 * insertBlocks and appendBlocks share the three-argument form: before = true inserts ahead of
	 * followingBlock, and false inserts after precedingBlock.
	 */
	public void insertBlocks(final List blocks, final Block followingBlock) {
		insertBlocks(blocks, followingBlock, true);
	}

	public void appendBlocks(final List blocks, final Block precedingBlock) {
		insertBlocks(blocks, precedingBlock, false);
	}

	@Override
	protected void insertBlocks(final List blocks, final Block neighbouringBlock,
			final boolean before) {
		if (blocks.isEmpty()) {
			return; // nothing to add
		}
		// The new run's outer neighbours are read before the insertion. Inserting before a block
		// puts that block below the run and its old top neighbour above; inserting after does the
		// reverse.
		final Block ltb, lbb;
		if (before) {
			ltb = neighbouringBlock.getTopBlock();
			lbb = neighbouringBlock;
		} else {
			ltb = neighbouringBlock;
			lbb = neighbouringBlock.getBottomBlock();
		}
		super.insertBlocks(blocks, neighbouringBlock, before);
		linkVertical(blocks, ltb, lbb);
	}

	@Override
	public void replaceBlock(final Block oldBlock, final Block newBlock) {
		// The replacement takes oldBlock's top and bottom neighbours, which are read after
		// super.replaceBlock, so oldBlock must still report them at that point.
		super.replaceBlock(oldBlock, newBlock);
		linkVertical(Collections.singletonList(newBlock), oldBlock.getTopBlock(),
				oldBlock.getBottomBlock());
	}

	@Override
	public void coalesceBlocks(final List oldBlocks, final Block newBlock) {
		super.coalesceBlocks(oldBlocks, newBlock);
		// The merged block spans from the top neighbour of the first old block to the bottom
		// neighbour of the last.
		final Block ltb = ((Block) oldBlocks.get(0)).getTopBlock();
		final Block lbb = ((Block) oldBlocks.get(oldBlocks.size() - 1))
				.getBottomBlock();
		linkVertical(Collections.singletonList(newBlock), ltb, lbb);
	}

	@Override
	public void splitBlock(final Block oldBlock, final List newBlocks) {
		super.splitBlock(oldBlock, newBlocks);
		linkVertical(newBlocks, oldBlock.getTopBlock(), oldBlock
				.getBottomBlock());
	}

	public void accept(final Visitor visitor) {
		visitor.vbox(this);
	}

	public Locator getView(final RenderTarget target) {
		ContainerRenderer view = (ContainerRenderer) renderCache.get(target);
		if (null == view) {
			view = new VBoxLayout(this, target);
			renderCache.put(target, view);
		}
		return view;
	}

	@Override
	public String toString() {
		return "vbox[" + blocks.size() + " blocks]";
	}

	protected static class VBoxLayout extends ContainerRenderer {
		/**
		 * Metrics of each child, at the same index as in container.blocks.
		 */
		protected Element2.Metrics[] childSizes = new Element2.Metrics[0];

		/**
		 * Holds size + 1 entries: positions[i] is the top of child i and positions[size] is the
		 * total height. For example, child extents of 10 and 12 give 0, 10, 22.
		 */
		protected float[] positions = new float[0];

		/**
		 * Width of the widest child, or -1 when there are no children.
		 */
		protected float width;

		public VBoxLayout(final VBox container, final RenderTarget target) {
			super(container, target);
		}

		public Element2.Metrics getMetrics() {
			layoutChildren();
			final int size = container.blocks.size();
			// A single child passes its metrics through unchanged, keeping its ascent and descent.
			// With several children the box reports width, total height, and zero ascent and
			// descent.
			if (1 == size) {
				return ((Block) container.blocks.get(0)).getView(locator)
						.getMetrics();
			} else {
				return new Element2.Metrics(width, positions[size], 0.0f, 0.0f);
			}
		}

		public Element2.Point2 locate(final Element2 element) {
			layoutChildren();
			return new Element2.Point2(0.0f, positions[indexOfBlock(element)]);
		}

		public TextCursor getCursor(final Element2.Point2 point) {
			layoutChildren();
			// Points at or above the top go to the first child at y 0, and points below every
			// child go to the last child at its bottom edge. Bounds are inclusive, so a y on a
			// shared edge goes to the upper child. Example: with positions 0, 10, 22, y 15 maps to
			// child 1 at 5 and y 30 to child 1 at 12.
			if (point.y <= positions[0]) {
				final Block firstChild = (Block) container.blocks.get(0);
				final Element2.Point2 offset = new Element2.Point2(point.x, 0.0f);
				return firstChild.getView(locator).getCursor(offset);
			}
			for (int i = 0; i < childSizes.length; ++i) {
				if (positions[i] <= point.y
						&& positions[i] + childSizes[i].height
								+ childSizes[i].ascent >= point.y) {
					final Block child = (Block) container.blocks.get(i);
					final Element2.Point2 offset = new Element2.Point2(point.x,
							point.y - positions[i]);
					return child.getView(locator).getCursor(offset);
				}
			}
			final Block lastChild = (Block) container.blocks
					.get(childSizes.length - 1);
			final Element2.Metrics lastSize = childSizes[childSizes.length - 1];
			final Element2.Point2 offset = new Element2.Point2(point.x,
					lastSize.height + lastSize.ascent);
			return lastChild.getView(locator).getCursor(offset);
		}

		protected boolean layoutChildren() {
			// cacheIndex is the first child whose measurement is stale, or negative when all are
			// current. Entries below it are reused, so it must point at the lowest changed child.
			if (cacheIndex >= 0) {
				final int size = container.blocks.size();
				// Both arrays are resized to the child count, keeping the old prefix.
				if (size != childSizes.length) {
					final Element2.Metrics[] newChildSizes = new Element2.Metrics[size];
					System.arraycopy(childSizes, 0, newChildSizes, 0, Math
							.min(childSizes.length, size));
					childSizes = newChildSizes;
				}
				if (1 + size != positions.length) {
					final float[] newPositions = new float[1 + size];
					System.arraycopy(positions, 0, newPositions, 0, Math.min(
							positions.length, 1 + size));
					positions = newPositions;
				}
				positions[0] = 0.0f;
				Element2.Metrics size_;
				// Each position builds on the one before it, starting from positions[cacheIndex]
				// left by the earlier pass.
				for (int i = cacheIndex; i < container.blocks.size(); ++i) {
					size_ = ((Block) container.blocks.get(i)).getView(locator)
							.getMetrics();
					childSizes[i] = size_;
					positions[i + 1] = positions[i] + size_.height
							+ size_.ascent;
				}
				// Width is recomputed over all children, not only the remeasured ones.
				width = -1.0f;
				for (final Element2.Metrics mtx : childSizes) {
					if (mtx.width > width) {
						width = mtx.width;
					}
				}
				cacheIndex = -1;
				// Returns true when a layout pass ran and false when nothing was stale.
				return true;
			}
			return false;
		}

		@Override
		public void paint(final Graphics2D graphics, final Rectangle bounds) {
			layoutChildren();

			// Fills the whole bounds with the background colour the locator resolves for this box,
			// before the children paint over it.
			final ColourFormat format = ColourFormat.ofColour(locator
					.overrideFormat(container, ((VBox) container).format));
			graphics.setBackground(format.getBgColour());
			graphics.setColor(format.getBgColour());
			graphics.fill(bounds);

			for (int i = 0; i < container.blocks.size(); ++i) {
				final Block child = (Block) container.blocks.get(i);
				final int yOffset = (int) positions[i];
				final int height = (int) (childSizes[i].height + childSizes[i].ascent);
				// Each child gets the full box width and a band of its own height + ascent at its
				// position.
				final Rectangle childBounds = new Rectangle(bounds.x, bounds.y
						+ yOffset, bounds.width, height);
				child.getView(locator).paint(graphics, childBounds);
			}
			super.paint(graphics, bounds);
		}
		
		/**
		 * Runs only ContainerRenderer.paint, skipping the background fill and the children.
		 */
		protected void paintBase(final Graphics2D graphics, final Rectangle bounds) {
			super.paint(graphics, bounds);
		}
	}
}
