package rus.sketchpad.gui.text.flavours.text.structure;

import tex.tree.Block;

/**
 * Edits a block makes on its own place in the tree.
 */
public final class BlockOps {
	private BlockOps() {
	}

	/**
	 * Takes the block out of its container (a container keeps text at its ends by putting a
	 * placeholder there instead).
	 */
	public static void clear(Block block) {
		// The block has to be in a container.
		block.getContainer().removeBlock(block);
	}
}
