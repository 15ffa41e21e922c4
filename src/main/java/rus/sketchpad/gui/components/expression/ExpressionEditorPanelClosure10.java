package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import rus.sketchpad.gui.components.expression.templates.TemplateCursor;

/**
 * Moves the index past the last argument of the innermost open template, then calls the follow-up
 * step.
 */
class ExpressionEditorPanelClosure10 extends AbstractAction {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure10(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void actionPerformed(ActionEvent e) {
        // An empty stack means no template is open, so the action does nothing.
        if (!ExpressionEditorPanel._access$1400(panel).empty())
        {
        	TemplateCursor topTemplate = (TemplateCursor) ExpressionEditorPanel._access$1400(panel).peek();
        	topTemplate.setArgumentIndex(topTemplate.getArgumentsCount());
        	ExpressionEditorPanel._access$1500(panel);
        }
    }
	
}
