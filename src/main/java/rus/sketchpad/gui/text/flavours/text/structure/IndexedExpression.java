/*
 * Models a base expression with up to four index blocks at its corners and lays them out around
 * it. The base and each index are wrapped in BoxToBlockWrapper and reparented to this container.
 * The generic add and remove methods all throw, so adding another index means building a new
 * expression from an old one with the second constructor. updateNeighbours and the setAdjacent
 * methods link left and right neighbours through the corners. Each RenderTarget gets its own
 * cached IndexedLayout, which measures the base and corners once per invalidation and derives
 * column widths, row heights and corner offsets from them for painting, locating and hit testing.
 */
package rus.sketchpad.gui.text.flavours.text.structure;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.SimpleFormat;
import tex.Visitor;
import tex.tree.Block;
import tex.tree.BlockView;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Element2;
import tex.tree.Locator;

public class IndexedExpression extends BlockContainer {
	private final BoxToBlockWrapper baseBlock;
	/**
	 * EnumMap from IndexLocation to the wrapper of each index present. A missing key means that
	 * corner is empty, and the code tests containsKey before casting a value.
	 */
	private final Map cornerBlocks;
	/**
	 * One layout per RenderTarget. Keys are weak, so a target that is otherwise unreachable can be
	 * dropped from the map, and the true flag has its layout purged with it.
	 */
	private final Map renderCache = new ReferenceMap(ReferenceMap.WEAK,
			ReferenceMap.HARD, true);

	public IndexedExpression(HorizontalBlock base, IndexLocation location,
			HorizontalBlock index) {
		// Starts with no generic children, because the base and indices are kept in the fields;
		// iterator is overridden to report them.
		super(Collections.EMPTY_LIST, false);

		baseBlock = new BoxToBlockWrapper(base);

		BoxToBlockWrapper indexBlock = new BoxToBlockWrapper(index);
		cornerBlocks = new EnumMap(IndexLocation.class);
		cornerBlocks.put(location, indexBlock);
		baseBlock.setContainer(this);
		indexBlock.setContainer(this);

		updateNeighbours();
	}

	/**
	 * Builds a new expression from an existing one plus one more index. The base wrapper and every
	 * existing corner wrapper are moved over and reparented, and an index already at location is
	 * replaced in the copied map.
	 */
	public IndexedExpression(IndexedExpression expression,
			IndexLocation location, HorizontalBlock index) {
		super(Collections.EMPTY_LIST, false);

		baseBlock = expression.baseBlock;
		final BoxToBlockWrapper indexBlock = new BoxToBlockWrapper(index);
		cornerBlocks = new EnumMap(expression.cornerBlocks);
		cornerBlocks.put(location, indexBlock);

		// clearContainer comes before setContainer, detaching each wrapper from the old expression
		// before attaching it here; the loop below does the same for the old corners.
		baseBlock.clearContainer();
		baseBlock.setContainer(this);
		indexBlock.setContainer(this);
		final Iterator iter = expression.cornerBlocks.values()
				.iterator();
		while (iter.hasNext()) {
			final Block block = (BoxToBlockWrapper) iter.next();
			block.clearContainer();
			block.setContainer(this);
		}

		updateNeighbours();
	}

	/**
	 * Links horizontal neighbours inside the expression. When exactly one of TL and BL is present,
	 * that corner becomes the base's left neighbour; with both or neither, the base's left side is
	 * left to setAdjacentLeftBlock. The right side works the same way with TR and BR. Each present
	 * left corner gets the base as its right neighbour, and each right corner gets it as its left
	 * neighbour.
	 */
	private void updateNeighbours() {
		if (cornerBlocks.containsKey(IndexLocation.TL)
				^ cornerBlocks.containsKey(IndexLocation.BL)) {
			baseBlock
					.setAdjacentLeftBlock((Block) cornerBlocks
							.get(cornerBlocks.containsKey(IndexLocation.TL) ? IndexLocation.TL
									: IndexLocation.BL));
		}

		if (cornerBlocks.containsKey(IndexLocation.TR)
				^ cornerBlocks.containsKey(IndexLocation.BR)) {
			baseBlock
					.setAdjacentRightBlock((Block) cornerBlocks
							.get(cornerBlocks.containsKey(IndexLocation.TR) ? IndexLocation.TR
									: IndexLocation.BR));
		}

		if (cornerBlocks.containsKey(IndexLocation.TL)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.TL))
					.setAdjacentRightBlock(baseBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.BL)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.BL))
					.setAdjacentRightBlock(baseBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.TR)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.TR))
					.setAdjacentLeftBlock(baseBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.BR)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.BR))
					.setAdjacentLeftBlock(baseBlock);
		}
	}

	@Override
	public void applyFormat(final Format2 fmt, final boolean apply) {
		// The container's own format always takes fmt; children receive it only when apply is
		// true.
		format.copyValuesFrom(fmt);
		if (apply) {
			final Format2 subformat = new SimpleFormat(fmt);
			// SCRIPT_STYLE is cleared from the copy, so each child keeps its own script style
			// while the remaining values are applied over the full length of the base and of every
			// index.
			subformat.clearValue(FontFormat.SCRIPT_STYLE);
			baseBlock.applyFormat(subformat, 0, baseBlock.length());
			final Iterator iter = cornerBlocks.values().iterator();
			while (iter.hasNext()) {
				final Block child = (BoxToBlockWrapper) iter.next();
				child.applyFormat(subformat, 0, child.length());
			}
		}
	}

	/**
	 * This method and the five after it always throw, so the base and indices cannot be changed
	 * through the generic container operations.
	 */
	@Override
	public void insertBlock(final Block block, final Block followingBlock) {
		throw new IllegalArgumentException(
				"Blocks can not be added to IndexedExpression directly!");
	}

	@Override
	public void appendBlock(final Block block, final Block precedingBlock) {
		throw new IllegalArgumentException(
				"Blocks can not be added to IndexedExpression directly!");
	}

	public void insertBlocks(final List blocks, final Block followingBlock) {
		throw new IllegalArgumentException(
				"Blocks can not be added to IndexedExpression directly!");
	}

	public void appendBlocks(final List blocks, final Block precedingBlock) {
		throw new IllegalArgumentException(
				"Blocks can not be added to IndexedExpression directly!");
	}

	@Override
	public void replaceBlock(final Block oldBlock, final Block newBlock) {
		throw new IllegalArgumentException(
				"Blocks can not be added to IndexedExpression directly!");
	}

	@Override
	public void removeBlock(final Block block) {
		throw new IllegalArgumentException(
				"Blocks can not be added to IndexedExpression directly!");
	}

	/**
	 * The base takes the outer left neighbour directly only when zero or two left indices exist;
	 * with exactly one, updateNeighbours has already placed that index between the base and the
	 * outside. Every present left index also gets the outer neighbour.
	 */
	@Override
	public void setAdjacentLeftBlock(final Block adjacentBlock) {
		if (!(cornerBlocks.containsKey(IndexLocation.TL) ^ cornerBlocks
				.containsKey(IndexLocation.BL))) {
			baseBlock.setAdjacentLeftBlock(adjacentBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.TL)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.TL))
					.setAdjacentLeftBlock(adjacentBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.BL)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.BL))
					.setAdjacentLeftBlock(adjacentBlock);
		}
	}

	/**
	 * Mirror of setAdjacentLeftBlock for the right side, using TR and BR.
	 */
	@Override
	public void setAdjacentRightBlock(final Block adjacentBlock) {
		if (!(cornerBlocks.containsKey(IndexLocation.TR) ^ cornerBlocks
				.containsKey(IndexLocation.BR))) {
			baseBlock.setAdjacentRightBlock(adjacentBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.TR)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.TR))
					.setAdjacentRightBlock(adjacentBlock);
		}
		if (cornerBlocks.containsKey(IndexLocation.BR)) {
			((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.BR))
					.setAdjacentRightBlock(adjacentBlock);
		}
	}

	/**
	 * This and setAdjacentBottomBlock do nothing, so no vertical neighbours are linked into the
	 * expression.
	 */
	@Override
	public void setAdjacentTopBlock(final Block adjacentBlock) {
	}

	@Override
	public void setAdjacentBottomBlock(final Block adjacentBlock) {
	}

	public void accept(final Visitor visitor) {
		visitor.indexedExpression(this);
	}

	/**
	 * Returns a fresh list holding the base structure first, then each present index in
	 * IndexLocation declaration order: TR, TL, BL, BR. Capacity 5 covers the base plus four
	 * corners. The entries are the unwrapped structures, not the wrappers.
	 */
	@Override
	public Iterator iterator() {
		final List allBlocks = new ArrayList(5);
		allBlocks.add(baseBlock.getStructure());
		final IndexLocation[] locations = IndexLocation.values();
		for (int i = 0; i < locations.length; i++) {
			if (cornerBlocks.containsKey(locations[i])) {
				allBlocks
						.add(((BoxToBlockWrapper) cornerBlocks.get(locations[i]))
								.getStructure());
			}
		}
		return allBlocks.iterator();
	}

	/**
	 * Creates the layout for a target on first use and reuses it afterwards, so its validity flag
	 * and last measurements persist between calls.
	 */
	public Locator getView(final RenderTarget target) {
		IndexedLayout view = (IndexedLayout) renderCache.get(target);
		if (null == view) {
			view = new IndexedLayout(target);
			renderCache.put(target, view);
		}
		return view;
	}

	/**
	 * The expression starts at the top-left index if there is one, otherwise the bottom-left,
	 * otherwise the base. getEndPosition mirrors this with TR, then BR, then the base.
	 */
	public TextCursor getStartPosition() {
		if (cornerBlocks.containsKey(IndexLocation.TL)) {
			return ((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.TL))
					.getStartPosition();
		}
		if (cornerBlocks.containsKey(IndexLocation.BL)) {
			return ((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.BL))
					.getStartPosition();
		}
		return baseBlock.getStartPosition();
	}

	public TextCursor getEndPosition() {
		if (cornerBlocks.containsKey(IndexLocation.TR)) {
			return ((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.TR))
					.getEndPosition();
		}
		if (cornerBlocks.containsKey(IndexLocation.BR)) {
			return ((BoxToBlockWrapper) cornerBlocks.get(IndexLocation.BR))
					.getEndPosition();
		}
		return baseBlock.getEndPosition();
	}

	public HorizontalBlock getBaseBlock() {
		return (HorizontalBlock) baseBlock.getStructure();
	}

	/**
	 * Returns null when no index sits at location.
	 */
	public HorizontalBlock getCornerBlock(final IndexLocation location) {
		return (HorizontalBlock) (cornerBlocks.containsKey(location) ? ((BoxToBlockWrapper) cornerBlocks
				.get(location)).getStructure()
				: null);
	}

	/**
	 * iterator and paint visit the corners in this declaration order.
	 */
	public static enum IndexLocation {
		TR, TL, BL, BR,
	};

	/**
	 * Geometry for one render target. columnWidths holds the widths of the left and right index
	 * columns. rowHeights holds the extra space above the base (index 0) and below it (index 1).
	 * The base sits at (columnWidths[0], rowHeights[0]). Each geometry method calls updateLayout
	 * first, so these values are recomputed only after invalidate.
	 */
	protected class IndexedLayout extends BlockView {

		private transient boolean layoutValid;

		/**
		 * Metrics of the base block's view. Its vertical extent is height + ascent, the same sum
		 * paint uses for the base's bounds.
		 */
		private transient Element2.Metrics blockSize;

		/**
		 * Metrics for all four IndexLocation keys, with zero metrics for an absent corner, so
		 * layout code can read every corner without null checks.
		 */
		private final transient Map cornerSizes;

		private final transient float[] columnWidths = new float[2];

		private final transient float[] rowHeights = new float[2];

		public IndexedLayout(final RenderTarget target) {
			super(IndexedExpression.this, target);
			// Must exist before updateLayout runs, because updateLayout fills it.
			cornerSizes = new EnumMap(IndexLocation.class);
			updateLayout();
		}

		/**
		 * Width is the base plus both columns. rowHeights[0] is added to height and rowHeights[1]
		 * to ascent, while descent stays the base's.
		 */
		public Element2.Metrics getMetrics() {
			updateLayout();
			return new Element2.Metrics(blockSize.width + columnWidths[0]
					+ columnWidths[1], blockSize.height + rowHeights[0],
					blockSize.ascent + rowHeights[1], blockSize.descent);
		}

		public Element2.Point2 locate(final Element2 element) {
			updateLayout();
			// The base and corners are matched by identity against the unwrapped structures. An
			// element that is neither the base nor a present corner raises
			// IllegalArgumentException.
			if (element == baseBlock.getStructure()) {
				return new Element2.Point2(columnWidths[0], rowHeights[0]);
			} else {
				final IndexLocation[] locations = IndexLocation.values();
				for (int i = 0; i < locations.length; i++) {
					if (cornerBlocks.containsKey(locations[i])
							&& element == ((BoxToBlockWrapper) cornerBlocks
									.get(locations[i])).getStructure()) {
						return cornerOffset(locations[i]);
					}
				}
			}
			throw new IllegalArgumentException(element
					+ " is not contained in " + IndexedExpression.this);
		}

		public TextCursor getCursor(final Element2.Point2 point) {
			updateLayout();
			// Splits top from bottom at blockSize.height - blockSize.descent below the top of the
			// base. For example, with rowHeights[0] 5, height 10 and descent 2, any y up to 13
			// counts as top.
			final float baseline = blockSize.height - blockSize.descent;
			final boolean top = point.y <= baseline + rowHeights[0];
			// Left column, including x exactly at columnWidths[0]. The point goes to TL or BL in
			// that corner's own coordinates. If that corner is missing, the cursor falls to the
			// base's left edge, at its top or at its bottom (height + ascent).
			if (point.x <= columnWidths[0]) {
				if (top && cornerBlocks.containsKey(IndexLocation.TL)) {
					return ((BoxToBlockWrapper) cornerBlocks
							.get(IndexLocation.TL)).getView(locator)
							.getCursor(
									offsetFrom(point,
											cornerOffset(IndexLocation.TL)));
				} else if (!top && cornerBlocks.containsKey(IndexLocation.BL)) {
					return ((BoxToBlockWrapper) cornerBlocks
							.get(IndexLocation.BL)).getView(locator)
							.getCursor(
									offsetFrom(point,
											cornerOffset(IndexLocation.BL)));
				} else {
					return baseBlock.getView(locator).getCursor(
							new Element2.Point2(0.0f, top ? 0.0f : blockSize.height
									+ blockSize.ascent));
				}
			} else if (point.x >= columnWidths[0]
					&& point.x <= columnWidths[0] + blockSize.width) {
				return baseBlock.getView(locator).getCursor(
						new Element2.Point2(point.x - columnWidths[0], point.y
								- rowHeights[0]));
			} else {
				// Right column, including points past the right edge. The choice between TR and BR
				// works the same way, falling back to the base's right edge at x =
				// blockSize.width.
				if (top && cornerBlocks.containsKey(IndexLocation.TR)) {
					return ((BoxToBlockWrapper) cornerBlocks
							.get(IndexLocation.TR)).getView(locator)
							.getCursor(
									offsetFrom(point,
											cornerOffset(IndexLocation.TR)));
				} else if (!top && cornerBlocks.containsKey(IndexLocation.BR)) {
					return ((BoxToBlockWrapper) cornerBlocks
							.get(IndexLocation.BR)).getView(locator)
							.getCursor(
									offsetFrom(point,
											cornerOffset(IndexLocation.BR)));
				} else {
					return baseBlock.getView(locator).getCursor(
							new Element2.Point2(blockSize.width, top ? 0.0f : blockSize.height
									+ blockSize.ascent));
				}
			}
		}

		private Element2.Point2 offsetFrom(final Element2.Point2 point, final Element2.Point2 offset) {
			return new Element2.Point2(point.x - offset.x, point.y - offset.y);
		}

		/**
		 * Unlike IndexedExpression.getStartPosition, these two take the base view's positions and
		 * ignore the indices.
		 */
		public TextCursor getStartPosition() {
			return baseBlock.getView(locator).getStartPosition();
		}

		public TextCursor getEndPosition() {
			return baseBlock.getView(locator).getEndPosition();
		}

		@Override
		public void paint(final Graphics2D graphics, final Rectangle bounds) {
			updateLayout();
			// The base's bounds start rowHeights[0] below the top, computed as headerHeight minus
			// height with each part truncated to int, and cover height + ascent.
			final int headerHeight = (int) (rowHeights[0] + blockSize.height);
			final Rectangle mainBounds = new Rectangle(bounds.x + (int) columnWidths[0],
					bounds.y + headerHeight - (int) blockSize.height,
					(int) blockSize.width, (int) (blockSize.height + blockSize.ascent));
			baseBlock.getView(locator).paint(graphics, mainBounds);

			// Each present corner is painted after the base at its cornerOffset, sized from its
			// shifted metrics in cornerSizes.
			final IndexLocation[] locations = IndexLocation.values();
			for (int i = 0; i < locations.length; i++) {
				if (cornerBlocks.containsKey(locations[i])) {
					final Block block = (Block) cornerBlocks.get(locations[i]);
					final Element2.Point2 offset = cornerOffset(locations[i]);
					final Element2.Metrics mtx = (Element2.Metrics) cornerSizes.get(locations[i]);
					final Rectangle cornerBounds = new Rectangle(bounds.x
							+ (int)offset.x, bounds.y + (int)offset.y,
							(int)mtx.width, (int) (mtx.height + mtx.ascent));
					block.getView(locator).paint(graphics, cornerBounds);
				}
			}
			
			super.paint(graphics, bounds);
		}

		// Top-left position of a corner block relative to the whole expression.
		private Element2.Point2 cornerOffset(final IndexLocation location) {
			updateLayout();
			final Element2.Metrics mtx = (Element2.Metrics) cornerSizes.get(location);
			final float baseline = blockSize.descent;
			final float baseAscent = blockSize.height - blockSize.descent;
			// Top corners: a short one has its height/ascent split at the top of the base;
			// otherwise its bottom edge lands at rowHeights[0] + baseAscent. Example:
			// rowHeights[0] 5, TL height 5, ascent 4, baseAscent 8; since 4 < 8, y = 5 - 5 = 0.
			if (IndexLocation.TL == location) {
				if (mtx.ascent < baseAscent) {
					return new Element2.Point2(0.0f, rowHeights[0]
							- mtx.height);
				} else {
					return new Element2.Point2(0.0f, rowHeights[0]
							+ baseAscent - mtx.ascent - mtx.height);
				}
			} else if (IndexLocation.BL == location) {
				// Bottom corners: baseAscent + baseline equals blockSize.height. A corner whose
				// height is under the base's descent has its split aligned with the base's split;
				// any other corner starts at rowHeights[0] + baseAscent. Example: rowHeights[0] 5,
				// baseAscent 8, descent 2. A BL of height 1 gets y = 5 + 8 + 2 - 1 = 14, and one
				// of height 3 gets y = 13.
				if (mtx.height < baseline) {
					return new Element2.Point2(0.0f, rowHeights[0]
							+ baseAscent + baseline - mtx.height);
				} else {
					return new Element2.Point2(0.0f,
							rowHeights[0] + baseAscent);
				}
			} else if (IndexLocation.TR == location) {
				if (mtx.ascent < baseAscent) {
					return new Element2.Point2(columnWidths[0]
							+ blockSize.width, rowHeights[0] - mtx.height);
				} else {
					return new Element2.Point2(columnWidths[0]
							+ blockSize.width, rowHeights[0]
							+ baseAscent - mtx.ascent - mtx.height);
				}
			} else if (IndexLocation.BR == location) {
				if (mtx.height < baseline) {
					return new Element2.Point2(columnWidths[0]
							+ blockSize.width, rowHeights[0] + baseAscent
							+ baseline - mtx.height);
				} else {
					return new Element2.Point2(columnWidths[0]
							+ blockSize.width, rowHeights[0] + baseAscent);
				}
			} else {
				// Reached only by an IndexLocation constant that has no branch above.
				throw new IllegalArgumentException("Unknown type of index "
						+ location);
			}
		}

		@Override
		protected void invalidate() {
			// Only clears the flag; the next updateLayout call redoes the measurement.
			layoutValid = false;
		}

		// Measures the base and corner blocks and the margins they need around the base.
		private void updateLayout() {
			if (layoutValid) {
				return;
			}
			blockSize = baseBlock.getView(locator).getMetrics();

			final Element2.Metrics emptyMetrics = new Element2.Metrics(0.0f, 0.0f,
					0.0f, 0.0f);
			// offs is the mid line of the font this expression resolves to through the locator,
			// which may override the stored format.
			final float offs = FontMetricsUtil.midLine(FontFormat.wrap(
					locator.overrideFormat(IndexedExpression.this, format))
					.getFont());

			final IndexLocation[] locations = IndexLocation.values();
			for (int i = 0; i < locations.length; i++) {
				if (!cornerBlocks.containsKey(locations[i])) {
					cornerSizes.put(locations[i], emptyMetrics);
				} else {
					Element2.Metrics mtx = ((BoxToBlockWrapper) cornerBlocks
							.get(locations[i])).getView(locator).getMetrics();
					// Moves each corner's height/ascent split down by offs, so indices are
					// measured and placed relative to the mid line of the expression's font. This
					// writes into the Metrics object returned by getMetrics.
					mtx.height -= offs;
					mtx.ascent += offs;
					cornerSizes.put(locations[i], mtx);
				}
			}

			final float baseline = blockSize.descent;
			final float baseAscent = blockSize.height - blockSize.descent;

			// Each side column is as wide as the wider of its two corners; an absent corner counts
			// as width 0.
			columnWidths[0] = Math.max(
					((Element2.Metrics) cornerSizes.get(IndexLocation.TL)).width,
					((Element2.Metrics) cornerSizes.get(IndexLocation.BL)).width);
			columnWidths[1] = Math.max(
					((Element2.Metrics) cornerSizes.get(IndexLocation.TR)).width,
					((Element2.Metrics) cornerSizes.get(IndexLocation.BR)).width);

			// Top margin: each top corner needs its height, plus however much its ascent exceeds
			// baseAscent. Example: with baseAscent 8, a TL of height 5 and ascent 4 needs 5, and a
			// TR of height 3 and ascent 10 needs 3 + 2 = 5.
			float h1 = ((Element2.Metrics) cornerSizes.get(IndexLocation.TL)).height;
			float h2 = ((Element2.Metrics) cornerSizes.get(IndexLocation.TR)).height;
			if (((Element2.Metrics) cornerSizes.get(IndexLocation.TL)).ascent > baseAscent) {
				h1 += ((Element2.Metrics) cornerSizes.get(IndexLocation.TL)).ascent
						- baseAscent;
			}
			if (((Element2.Metrics) cornerSizes.get(IndexLocation.TR)).ascent > baseAscent) {
				h2 += ((Element2.Metrics) cornerSizes.get(IndexLocation.TR)).ascent
						- baseAscent;
			}
			rowHeights[0] = Math.max(h1, h2);

			// Bottom margin: each bottom corner needs its ascent, plus however far its height
			// exceeds the base's descent. The base's own ascent is then subtracted and the result
			// clamped at 0. Example: descent 2, base ascent 3, BR height 3 and ascent 4 gives 4 +
			// 1 - 3 = 2.
			h1 = ((Element2.Metrics) cornerSizes.get(IndexLocation.BL)).ascent;
			h2 = ((Element2.Metrics) cornerSizes.get(IndexLocation.BR)).ascent;
			if (((Element2.Metrics) cornerSizes.get(IndexLocation.BL)).height > baseline) {
				h1 += ((Element2.Metrics) cornerSizes.get(IndexLocation.BL)).height
						- baseline;
			}
			if (((Element2.Metrics) cornerSizes.get(IndexLocation.BR)).height > baseline) {
				h2 += ((Element2.Metrics) cornerSizes.get(IndexLocation.BR)).height
						- baseline;
			}
			rowHeights[1] = Math.max(h1, h2);
			rowHeights[1] = Math.max(0.0f, rowHeights[1] - blockSize.ascent);

			// Set last, so an exception while measuring leaves the layout marked invalid.
			layoutValid = true;
		}
	}
}
