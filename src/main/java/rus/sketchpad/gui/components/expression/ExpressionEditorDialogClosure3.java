package rus.sketchpad.gui.components.expression;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the window counts as cancel, the same as the cancel action.
 */
class ExpressionEditorDialogClosure3 extends WindowAdapter {
	
	private final ExpressionEditorDialog dialog;
	
	ExpressionEditorDialogClosure3(ExpressionEditorDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void windowClosing(WindowEvent e) {
        dialog.onCancel();
    }
	
}
