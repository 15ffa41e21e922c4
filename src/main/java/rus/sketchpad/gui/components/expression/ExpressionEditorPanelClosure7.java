package rus.sketchpad.gui.components.expression;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.Document;

import rus.sketchpad.gui.components.expression.templates.Template;

/**
 * Inserts one fixed script template into the editor's document each time the action fires.
 */
class ExpressionEditorPanelClosure7 extends AbstractAction {
	
	private final Template template;
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure7(ExpressionEditorPanel panel, Template template)
	{
		this.panel = panel;
		this.template = template;
	}
	
	public void actionPerformed(ActionEvent e) {
        // Reads the document when the action runs, not when this object is built, so inserts go
        // into the current document.
        Document doc = ExpressionEditorPanel._access$600(panel).getDocument();
        panel.insertTemplate(doc, template);
    }
	
}
