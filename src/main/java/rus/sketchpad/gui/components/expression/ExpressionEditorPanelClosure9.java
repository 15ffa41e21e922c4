package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Moves the editor to the previous template argument.
 */
class ExpressionEditorPanelClosure9 extends AbstractAction {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure9(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) {
        panel.movePreviousArgument();
    }
}
