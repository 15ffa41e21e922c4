package tex.tree;

import java.util.Collections;
import java.util.List;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.format.Format2;

/**
 * Holds blocks and keeps their left, right, top and bottom links while blocks are inserted,
 * merged, split or removed.
 */
public interface Container2 extends Element2 {
	void linkHorizontal(Block left, Block right);

	void linkVertical(Block above, Block below);

	/**
	 * Inserts the blocks just before right; a container implements either this or the list form
	 * of insertBefore.
	 */
	default void insertBlocks(List blocks, Block right) {
		insertBefore(blocks, right);
	}

	/**
	 * Inserts the blocks above the given one; containers that stack their blocks vertically
	 * insert that way anyway.
	 */
	default void insertBlocksVertically(List blocks, Block below) {
		insertBlocks(blocks, below);
	}

	void coalesceBlocks(List blocks, Block replacement);

	void splitBlock(Block parent, List children);

	void replaceBlock(Block replaced, Block replacement);

	void removeBlock(Block removed);

	void applyFormat(Format2 f, boolean caret);

	Locator getView(RenderTarget locator);

	/*
	 * Single-block and list forms of the edits above, in the argument order the blocks call them
	 * with (new blocks first, then the block they go next to).
	 */
	default void insertBefore(Block inserted, Block right) {
		insertBefore(Collections.singletonList(inserted), right);
	}

	default void insertAfter(Block inserted, Block left) {
		insertAfter(Collections.singletonList(inserted), left);
	}

	default void insertBefore(List blocks, Block right) {
		insertBlocks(blocks, right);
	}

	default void appendBlocks(List blocks, Block left) {
		insertAfter(blocks, left);
	}

	/**
	 * Inserts before the right neighbour of left; containers that can append after their last
	 * block override this.
	 */
	default void insertAfter(List blocks, Block left) {
		final Block right = left.getRightBlock();
		if (null == right || right.getContainer() != this) {
			throw new UnsupportedOperationException(this + " can't append after its last block " + left);
		}
		insertBlocks(blocks, right);
	}

	default void insertBlock(Block inserted, Block following) {
		insertBefore(inserted, following);
	}

	default void appendBlock(Block inserted, Block preceding) {
		insertAfter(inserted, preceding);
	}

	default void replace(Block replaced, Block replacement) {
		replaceBlock(replaced, replacement);
	}

	default void replace(Block replaced, List replacement) {
		splitBlock(replaced, replacement);
	}

	default void replace(List replaced, Block replacement) {
		coalesceBlocks(replaced, replacement);
	}

	default void remove(Block removed) {
		removeBlock(removed);
	}
}
