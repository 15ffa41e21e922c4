package rus.sketchpad.gui.components.editors.simpleeditor;

import javax.swing.Action;
import javax.swing.JEditorPane;

/**
 * The action set of an editor pane with an HTML kit under the older AbstractEditorKitActions
 * base: the actions, toolbar and popup groups are those of HtmlEditorActions.
 */
public class HTMLEditorKitActions extends AbstractEditorKitActions {
    private final HtmlEditorActions actions;

    public HTMLEditorKitActions(JEditorPane editor) {
        super(editor);
        actions = new HtmlEditorActions(editor);
        // Entries of HtmlEditorActions replace base actions of the same name.
        nameToAction.putAll(actions.nameToAction);
    }

    /**
     * Toolbar and popup come wholly from HtmlEditorActions, not from the base set.
     */
    public Action[][] getToolbarActions() {
        return actions.getToolbarActions();
    }

    public Action[][] getPopupMenuActions() {
        return actions.getPopupMenuActions();
    }
}
