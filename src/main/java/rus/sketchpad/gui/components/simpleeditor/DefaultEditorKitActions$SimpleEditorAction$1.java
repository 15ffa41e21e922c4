/*
 * Caret listener that makes its action re-read its own enabled state on every caret move.
 */
package rus.sketchpad.gui.components.simpleeditor;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class DefaultEditorKitActions$SimpleEditorAction$1 implements CaretListener {

	private final DefaultEditorKitActions$SimpleEditorAction action;
	
	DefaultEditorKitActions$SimpleEditorAction$1(DefaultEditorKitActions$SimpleEditorAction action) {
		this.action = action;
	}

	public void caretUpdate(CaretEvent e) {
		// Pushes the possibly overridden isEnabled result into AbstractAction, which notifies
		// bound buttons only when the value changes.
		action.setEnabled(action.isEnabled());
	}

}
