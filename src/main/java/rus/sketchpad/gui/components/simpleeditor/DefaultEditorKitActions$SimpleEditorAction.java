/*
 * Base for actions tied to one text component, with name and icon taken from SketchpadResources
 * and, if asked, an enabled state refreshed on caret moves.
 */
package rus.sketchpad.gui.components.simpleeditor;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.components.editors.simpleeditor.DefaultEditorKitActions;

public abstract class DefaultEditorKitActions$SimpleEditorAction extends AbstractAction {

	protected final JTextComponent comp;

	private final DefaultEditorKitActions actions;

	public DefaultEditorKitActions$SimpleEditorAction(
			DefaultEditorKitActions actions,
			JTextComponent comp,
			String nameId,
			String iconName,
			boolean displayNameText,
			boolean updateEnableStatusOnCaretChanges) {
		
		// With displayNameText false the name is an empty string, so buttons show only the icon; a
		// null iconName gives no icon.
		super(displayNameText ? SketchpadResources.getString(nameId) : "", iconName != null ? SketchpadResources.getIcon(iconName) : null);
		
		this.actions = actions;
		this.comp = comp;

		// One listener per action; it keeps a reference to this action for as long as the
		// component holds it.
		if (updateEnableStatusOnCaretChanges)
			comp.addCaretListener(new DefaultEditorKitActions$SimpleEditorAction$1(this));
	}

}
