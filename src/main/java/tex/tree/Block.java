/*
 * Contract for a leaf of the layout tree that holds editable text, knows its four neighbouring
 * blocks and gives each render target a view mapping character indexes to points.
 */
package tex.tree;

import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.format.Format2;

public interface Block extends Element2 {
	void insertText(int index, String text);

	void setRange(int offset, int length);

	void applyFormat(Format2 f, int firstChar, int lastChar);

	Block getLeftBlock();

	Block getRightBlock();
	
	Block getTopBlock();

	Block getBottomBlock();

	void setAdjacentLeftBlock(Block b);

	void setAdjacentRightBlock(Block b);
	
	void setAdjacentTopBlock(Block b);

	void setAdjacentBottomBlock(Block b);

	Indexer getView(RenderTarget target);
}
