package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action to a helper method of the panel.
 */
class ExpressionEditorPanelClosure4 implements ActionListener {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure4(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) {
		ExpressionEditorPanel._access$700(panel);
	}
	
}
