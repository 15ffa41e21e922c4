/*
 * Base for the text-carrying blocks of the layout tree. It keeps a block's container, its four
 * neighbours and its own format, and passes change notices on through a weak listener list. A
 * format change comes back into stateChanged and is re-fired to the listeners, which include the
 * container once setContainer has run.
 */
package tex.tree;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.editor.modifications.DocumentModification;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.helpers.WeakChangeListeners;

public abstract class AbstractBlock implements ChangeListener, Block {
	protected Container2 frame;
	/**
	 * Neighbour links are only stored here; setting one side does not set the matching back link
	 * on the other block.
	 */
	private Block leftBlock, rightBlock;
	private Block topBlock, bottomBlock;
	protected final SimpleFormat format;
	
	final WeakChangeListeners listeners = new WeakChangeListeners();

	public AbstractBlock() {
		format = new SimpleFormat();
		// Making the block its own format's listener routes every format change into stateChanged,
		// which passes it on to this block's listeners.
		format.setChangeListener(this);
	}
	
	public Format2 getFormat() {
		return format;
	}
	
	public void addChangeListener(ChangeListener l) {
		listeners.addListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.removeListener(l);
	}

	public void setAdjacentLeftBlock(Block b) {
		leftBlock = b;
	}

	public void setAdjacentRightBlock(Block b) {
		rightBlock = b;
	}
	
	public void setAdjacentTopBlock(Block b) {
		topBlock = b;
	}

	public void setAdjacentBottomBlock(Block b) {
		bottomBlock = b;
	}

	public Block getLeftBlock() {
		return leftBlock;
	}

	public Block getRightBlock() {
		return rightBlock;
	}

	public Block getTopBlock() {
		return topBlock;
	}

	public Block getBottomBlock() {
		return bottomBlock;
	}

	public void setContainer(Container2 frame) {
		// A block has one container at a time, so clearContainer must run before it moves
		// elsewhere; the container must also be a ChangeListener or the cast below fails.
		assert (null == this.frame) : this + " already has container frame!";

		this.frame = frame;
		// Subscribing the container makes every notice this block fires reach its parent too.
		addChangeListener((ChangeListener) frame);
	}

	public void clearContainer() {
		assert (null != frame) : this + " has no container frame!";

		removeChangeListener((ChangeListener) frame);
		frame = null;		
	}

	public Container2 getContainer() {
		return frame;
	}

	public TextDocument getRoot() {
		// Needs a container, since the root is read through frame.
		return frame.getRoot();
	}

	public void stateChanged(ChangeEvent e) {
		listeners.fireStateChanged(e);
	}

	protected void fireModification(DocumentModification d) {
		listeners.fireModification(d);
	}

	protected void notifyChanged() {
		listeners.fireChanged(this);
	}

}
