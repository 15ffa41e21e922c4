/*
 * Computes where the caret lands for each movement command over a tree of blocks and containers,
 * returning a new Position2 and never changing the tree. Horizontal moves step across sibling
 * blocks, out-moves jump to container edges, word moves hop over text blocks, and up/down moves
 * turn the caret into a point and climb the containers until a structure such as a fraction,
 * indexed expression, paragraph line or formula cell yields a target. Every geometric question
 * goes through views obtained with the shared RenderTarget, so results reflect the current layout.
 * When no rule applies, most methods return the starting position unchanged.
 */
package app.textnav;

import static rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression.IndexLocation.BL;
import static rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression.IndexLocation.BR;
import static rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression.IndexLocation.TL;
import static rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression.IndexLocation.TR;

import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.editor.MovementCommand;
import rus.sketchpad.gui.text.flavours.text.structure.BlockContainer;
import rus.sketchpad.gui.text.flavours.text.structure.Fraction;
import rus.sketchpad.gui.text.flavours.text.structure.IndexedExpression;
import rus.sketchpad.gui.text.flavours.text.structure.Paragraph;
import rus.sketchpad.gui.text.flavours.text.structure.TextBlock;
import tex.FormulaBox;
import tex.tree.Block;
import tex.tree.BoxToBlockWrapper;
import tex.tree.Container2;
import tex.tree.Element2;
import tex.tree.Element2.Metrics;
import tex.tree.Element2.Point2;
import tex.tree.Position2;

class CaretNavigator {

	/**
	 * Render target passed to every getView call, so that positions and points are computed
	 * against the same layout.
	 */
	private final RenderTarget	context;

	CaretNavigator(final RenderTarget context) {
		this.context = context;
	}

	/**
	 * The end of one block and the start of the next block in the same container are treated as
	 * one caret stop. For that reason, crossing into a non-empty previous block lands one
	 * character before its end.
	 */
	Position2 moveLeft(final Position2 from) {

		if (from.offset > 0) return new Position2(from.block, from.offset - 1);

		Position2 result = new Position2(from.block, 0);

		// Empty blocks in the same container are passed over, but the last one seen is remembered
		// as the fallback.
		for (Block prev = from.block.getLeftBlock(); null != prev; prev = prev.getLeftBlock()) {
			// A wrapped box, or a block in another container, is entered at its own end caret
			// position rather than by offset arithmetic.
			if (prev instanceof BoxToBlockWrapper || prev.getContainer() != from.block.getContainer())
				return prev.getView(context).getEndPosition().getCaretPosition();

			// A previous block of length 3 gives (prev, 2), which skips the stop shared with the
			// start of the current block.
			if (prev.length() >= 1) return new Position2(prev, prev.length()-1);

			result = new Position2(prev, 0);
		}

		return result;
	}

	/**
	 * Mirrors moveLeft. Entering a non-empty next block lands at offset 1 because its offset 0
	 * coincides with the current block's end.
	 */
	Position2 moveRight(final Position2 from) {

		if (from.offset < from.block.length()) return new Position2(from.block, from.offset + 1);

		Position2 result = new Position2(from.block, from.block.length());

		for (Block next = from.block.getRightBlock(); null != next; next = next.getRightBlock()) {
			if (next instanceof BoxToBlockWrapper || next.getContainer() != from.block.getContainer())
				return next.getView(context).getStartPosition().getCaretPosition();

			if (next.length() >= 1) return new Position2(next, 1);

			result = new Position2(next, 0);
		}

		return result;
	}

	/**
	 * Within a paragraph, this goes to offset 0 of the first block that the paragraph view groups
	 * with the caret's block. Elsewhere, it goes to the container's start caret position. When
	 * bounded, the caret stays put unless that start position lies directly in the same container.
	 */
	Position2 moveLeftOut(final Position2 from, final boolean bounded) {
		final Container2 parent = from.block.getContainer();

		if (parent instanceof Paragraph) {
			return new Position2((Block) ((Paragraph) parent).getView(context).childrenOf(from.block).get(0), 0);
		}

		final Position2 result = parent.getStartPosition().getCaretPosition();
		if (!bounded) return result;
		if (result.block.getContainer() == parent) return result;

		return from;
	}

	/**
	 * Counterpart of moveLeftOut: goes to the end of the last grouped block in a paragraph, or to
	 * the container's end caret position, with the same bounded check.
	 */
	Position2 moveRightOut(final Position2 from, final boolean bounded) {
		final Container2 parent = from.block.getContainer();

		if (parent instanceof Paragraph) {
			final List<Block> children = ((Paragraph) parent).getView(context).childrenOf(from.block);
			final Block lastBlock = children.get(children.size() - 1);
			return new Position2(lastBlock, lastBlock.length());
		}

		final Position2 result = parent.getEndPosition().getCaretPosition();
		if (!bounded) return result;
		if (result.block.getContainer() == parent) return result;

		return from;
	}

	/**
	 * Non-text blocks are handled by TeXEditor. Inside a text block, the first press goes to its
	 * start. Only a caret already at offset 0 searches leftwards.
	 */
	Position2 wordLeft(final Position2 from) {
		if (!(from.block instanceof TextBlock)) return TeXEditor.resolveMove(from, MovementCommand.WORD_LEFT);
		if (0 != from.offset) return new Position2(from.block, 0);
		final Container2 parent = from.block.getContainer();
		final boolean predicate = parent instanceof Paragraph;

		// In a paragraph the walk may cross into other containers. Elsewhere it stops at the first
		// block outside the parent.
		for (Block next = from.block.getLeftBlock(); null != next && (parent == next.getContainer() || predicate); next = next.getLeftBlock()) {
			// A non-text neighbour ends the search at the current block's start, which is the same
			// place as from.
			if (!(next instanceof TextBlock)) return new Position2(from.block, 0);

			final TextBlock wordBlock = (TextBlock) next;
			// Whitespace-only text blocks are skipped so that the caret lands on a real word.
			if (0 == wordBlock.getString().trim().length()) continue;
			return new Position2(wordBlock, 0);
		}

		return from;
	}

	/**
	 * Mirror of wordLeft: first goes to the end of the current text block, then to the end of the
	 * next non-blank text block.
	 */
	Position2 wordRight(final Position2 from) {
		if (!(from.block instanceof TextBlock)) return TeXEditor.resolveMove(from, MovementCommand.WORD_RIGHT);
		if (from.offset != from.block.length()) return new Position2(from.block, from.block.length());
		final Container2 parent = from.block.getContainer();
		final boolean predicate = parent instanceof Paragraph;

		for (Block next = from.block.getRightBlock(); null != next && (parent == next.getContainer() || predicate); next = next.getRightBlock()) {
			if (!(next instanceof TextBlock)) return new Position2(from.block, from.block.length());

			final TextBlock wordBlock = (TextBlock) next;
			if (0 == wordBlock.getString().trim().length()) continue;
			return new Position2(wordBlock, wordBlock.length());
		}

		return from;
	}


	/**
	 * The caret point starts in the block's own coordinates. Offsets of each level are added while
	 * climbing, so result is always expressed in the current parent's coordinates.
	 */
	Position2 moveUp(final Position2 from) {
		final Point2 result = from.block.getView(context).pointAt(from.offset);
		Element2 current = from.block;
		Container2 parent = current.getContainer();

		while (null != parent) {
			// Wrapper containers are stepped over without adding an offset.
			if (parent instanceof BoxToBlockWrapper) {
				parent = parent.getContainer();
			}
			else {
				final Point2 offset = parent.getView(context).offsetOf(current);
				result.x += offset.x;
				result.y += offset.y;
			}

			if (parent instanceof Fraction) {
				final Fraction spiral = (Fraction) parent;
				// Only a caret coming from the denominator moves into the fraction. y = 0
				// hit-tests along the fraction's top edge at the same x.
				if (current == spiral.getDenominator()) {
					result.y = 0;
					return spiral.getView(context).positionAt(result).getCaretPosition();
				}
			}

			if (parent instanceof IndexedExpression) {
				final IndexedExpression spiral = (IndexedExpression) parent;

				// From the lower corners, up goes to the base: the left corner goes to its start,
				// the right corner to its end.
				if (current == spiral.getCornerBlock(BL)) {
					return spiral.getBaseBlock().getView(context).getStartPosition().getCaretPosition();
				}

				if (current == spiral.getCornerBlock(BR)) {
					return spiral.getBaseBlock().getView(context).getEndPosition().getCaretPosition();
				}

				if (current == spiral.getBaseBlock()) {
					final Metrics metrics = spiral.getBaseBlock().getView(context).measure();

					// From the base, the half of the base the caret is in picks the upper corner.
					// With width 20, x = 10 satisfies the first test, so it picks top-left if
					// present. A missing corner falls back to the other one.
					if (result.x <= metrics.width / 2 && null != spiral.getCornerBlock(TL))
						return spiral.getCornerBlock(TL).getView(context).getEndPosition().getCaretPosition();

					if (result.x >= metrics.width / 2 && null != spiral.getCornerBlock(TR))
						return spiral.getCornerBlock(TR).getView(context).getStartPosition().getCaretPosition();

					if (null != spiral.getCornerBlock(TL))
						return spiral.getCornerBlock(TL).getView(context).getEndPosition().getCaretPosition();

					if (null != spiral.getCornerBlock(TR))
						return spiral.getCornerBlock(TR).getView(context).getStartPosition().getCaretPosition();
				}
			}

			if (parent instanceof Paragraph) {
				final Paragraph paragraph = (Paragraph) parent;
				// A container block is hit-tested through its enclosing block. A null result means
				// there is no line above, so the climb continues.
				final Position2 candidate = !(current instanceof BlockContainer)
						? paragraph.getView(context).hitTestAbove((Block) current, result.x)
						: paragraph.getView(context).hitTestAbove((Block) current.getContainer(), result.x);
				if (null != candidate) return candidate;
			}

			if (parent instanceof FormulaBox) {
				final Paragraph cell = ((FormulaBox) parent).getCellAbove((Paragraph) current);
				if (null != cell) {
					final Metrics extent = cell.getView(context).measure();
					// height + ascent aims at the bottom of the cell above, keeping the same x.
					final Point2 point = new Point2(result.x, extent.height + extent.ascent);
					return cell.getView(context).positionAt(point).getCaretPosition();
				}
			}

			current = parent;
			parent = current.getContainer();
		}

		// Reached when the root is passed without any rule producing a target.
		return from;
	}

	/**
	 * Mirror of moveUp. The fraction case starts from the numerator and aims at the bottom edge,
	 * corners swap top for bottom, and the cell below is entered at its top (y = 0).
	 */
	Position2 moveDown(final Position2 from) {
		final Point2 result = from.block.getView(context).pointAt(from.offset);
		Element2 current = from.block;
		Container2 parent = current.getContainer();

		while (null != parent) {
			if (parent instanceof BoxToBlockWrapper) {
				parent = parent.getContainer();
			}
			else {
				final Point2 offset = parent.getView(context).offsetOf(current);
				result.x += offset.x;
				result.y += offset.y;
			}

			if (parent instanceof Fraction) {
				final Fraction spiral = (Fraction) parent;
				if (current == spiral.getNumerator()) {
					result.y = spiral.getView(context).measure().height;
					return spiral.getView(context).positionAt(result).getCaretPosition();
				}
			}

			if (parent instanceof IndexedExpression) {
				final IndexedExpression spiral = (IndexedExpression) parent;

				if (current == spiral.getCornerBlock(TL)) {
					return spiral.getBaseBlock().getView(context).getStartPosition().getCaretPosition();
				}

				if (current == spiral.getCornerBlock(TR)) {
					return spiral.getBaseBlock().getView(context).getEndPosition().getCaretPosition();
				}

				if (current == spiral.getBaseBlock()) {
					final Metrics metrics = spiral.getBaseBlock().getView(context).measure();

					if (result.x <= metrics.width / 2 && null != spiral.getCornerBlock(BL))
						return spiral.getCornerBlock(BL).getView(context).getEndPosition().getCaretPosition();

					if (result.x >= metrics.width / 2 && null != spiral.getCornerBlock(BR))
						return spiral.getCornerBlock(BR).getView(context).getStartPosition().getCaretPosition();

					if (null != spiral.getCornerBlock(BL))
						return spiral.getCornerBlock(BL).getView(context).getEndPosition().getCaretPosition();

					if (null != spiral.getCornerBlock(BR))
						return spiral.getCornerBlock(BR).getView(context).getStartPosition().getCaretPosition();
				}
			}

			if (parent instanceof Paragraph) {
				final Paragraph paragraph = (Paragraph) parent;
				final Position2 candidate = !(current instanceof BlockContainer)
						? paragraph.getView(context).hitTestBelow((Block) current, result.x)
						: paragraph.getView(context).hitTestBelow((Block) current.getContainer(), result.x);
				if (null != candidate) return candidate;
			}

			if (parent instanceof FormulaBox) {
				final Paragraph cell = ((FormulaBox) parent).getCellBelow((Paragraph) current);
				if (null != cell) {
					final Point2 point = new Point2(result.x, 0);
					return cell.getView(context).positionAt(point).getCaretPosition();
				}
			}

			current = parent;
			parent = current.getContainer();
		}

		return from;
	}

}
