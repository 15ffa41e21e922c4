package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Moves the editor to the next template argument.
 */
class ExpressionEditorPanelClosure8 extends AbstractAction {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure8(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) {
        panel.moveNextArgument();
    }
}
