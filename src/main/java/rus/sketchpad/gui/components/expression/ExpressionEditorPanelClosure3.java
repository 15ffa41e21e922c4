package rus.sketchpad.gui.components.expression;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import rus.sketchpad.control.MouseEventUtils;

/**
 * Shows the popup at the mouse position when the release is a popup trigger.
 */
class ExpressionEditorPanelClosure3 extends MouseAdapter {

	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure3(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void mouseReleased(MouseEvent e) {
        // The popup trigger check is done on release, through EventUtils.
        if (MouseEventUtils.isPopupTrigger(e)) {
            ExpressionEditorPanel._access$500(panel).show(ExpressionEditorPanel._access$600(panel),
                    e.getX(), e.getY());
        }
     }
}
