/*
 * Base for containers, with the same container, format and weak-listener plumbing as the blocks. A
 * change to its format or to a child reaches stateChanged and is re-fired to its own listeners,
 * which include its parent after setContainer. The two link methods turn a pair into a one-block
 * insertion.
 */
package tex.tree;

import java.util.Collections;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.editor.modifications.DocumentModification;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.SimpleFormat;
import rus.sketchpad.helpers.WeakChangeListeners;

public abstract class AbstractContainer implements ChangeListener, Container2 {
	protected Container2 frame;
	protected final SimpleFormat format;
	protected final WeakChangeListeners listeners = new WeakChangeListeners();;

	public AbstractContainer() {
		format = new SimpleFormat();
		format.setChangeListener(this);
	}

	public Format2 getFormat() {
		return format;
	}

	public void addChangeListener(final ChangeListener l) {
		listeners.addListener(l);
	}

	public void removeChangeListener(final ChangeListener l) {
		listeners.removeListener(l);
	}

	public void setContainer(final Container2 frame) {
		// Only one parent at a time; clearContainer both unsubscribes the parent and clears frame,
		// so it must precede reattaching.
		assert (null == this.frame) : this + " already has container frame!";

		this.frame = frame;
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
		return frame.getRoot();
	}

	public void stateChanged(final ChangeEvent e) {
		listeners.fireStateChanged(e);
	}

	public void linkHorizontal(final Block left, final Block right) {
		// Left goes in just before right as a one-element list; linkVertical does the same through
		// the vertical insertion.
		insertBlocks(Collections.singletonList(left), right);
	}
	
	public void linkVertical(final Block above, final Block below)
	{
		insertBlocksVertically(Collections.singletonList(above), below);
	}

	protected void fireModification(final DocumentModification d) {
		listeners.fireModification(d);
	}
	
}
