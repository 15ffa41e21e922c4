package rus.sketchpad.gui.components.expression;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Changes background and border on focus gain and loss, so the focused state can be seen.
 */
class ExpressionEditorPanelClosure6 extends FocusAdapter {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure6(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	 public void focusGained(FocusEvent e) {
		 ExpressionEditorPanel._access$1000(panel).setBackground(ExpressionEditorPanel._access$900());
		 ExpressionEditorPanel._access$1000(panel).setBorder(ExpressionEditorPanel._access$1100());
	 }
	 
	 public void focusLost(FocusEvent e) {
		 ExpressionEditorPanel._access$1000(panel).setBackground(ExpressionEditorPanel._access$1200());
		 ExpressionEditorPanel._access$1000(panel).setBorder(ExpressionEditorPanel._access$1300());
	 }
}
