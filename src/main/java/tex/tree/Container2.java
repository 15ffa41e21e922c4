package tex.tree;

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

	void insertBlocks(List blocks, Block right);

	void insertBlocksVertically(List blocks, Block below);

	void coalesceBlocks(List blocks, Block replacement);

	void splitBlock(Block parent, List children);

	void replaceBlock(Block replaced, Block replacement);

	void removeBlock(Block removed);

	void applyFormat(Format2 f, boolean caret);

	Locator getView(RenderTarget locator);
}
