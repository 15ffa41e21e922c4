package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs the dialog's OK handling when the attached action fires.
 */
class ExpressionEditorDialogClosure implements ActionListener {

	private final ExpressionEditorDialog dialog;
	
	ExpressionEditorDialogClosure(ExpressionEditorDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
        dialog.onOK();
    }
	
}
