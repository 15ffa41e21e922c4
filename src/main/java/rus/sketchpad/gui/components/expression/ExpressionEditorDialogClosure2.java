package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Runs the dialog's cancel handling when the attached action fires.
 */
class ExpressionEditorDialogClosure2 implements ActionListener
{

	private final ExpressionEditorDialog dialog;
	
	ExpressionEditorDialogClosure2(ExpressionEditorDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void actionPerformed(ActionEvent e) {
        dialog.onCancel();
    }
	
}
