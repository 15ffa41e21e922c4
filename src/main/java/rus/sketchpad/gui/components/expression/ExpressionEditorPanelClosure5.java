package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toggles the panel's focus: releases it when active, otherwise takes it.
 */
class ExpressionEditorPanelClosure5 implements ActionListener {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure5(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) 
	{
        if (ExpressionEditorPanel._access$800(panel).isActive())
        	panel.releaseFocus();
        else
        	panel.captureFocus();
    }
	
}
