/*
 * Walks a template tree depth first. Subclasses override visit(Template) to act on each template
 * found.
 */
package rus.sketchpad.gui.components.expression.templates;

import java.util.Iterator;

public class TemplateVisitor {

	public void visit(TemplateGroup group) {
		for (Iterator it = group.getItems().iterator(); it.hasNext();) {
			TemplateNode templateNode = (TemplateNode) it.next();
			
			// Any node that is not a group is cast to Template. Groups themselves get no callback,
			// only their children do.
			if (templateNode instanceof TemplateGroup) {
				visit((TemplateGroup) templateNode);
			} else {
				visit((Template) templateNode);
			}
			
		}
	}

	public void visit(Template template) {
		// do nothing
	}

}
