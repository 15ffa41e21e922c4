package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Opens the popup just below the source component, at x 0 and y equal to its height.
 */
class ExpressionEditorPanelClosure2 implements ActionListener {

	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure2(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) {
        ExpressionEditorPanel._access$500(panel).show(ExpressionEditorPanel._access$400(panel),
        		0, ExpressionEditorPanel._access$400(panel).getHeight());
    }
	
}
