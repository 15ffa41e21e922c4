/*
 * An abstract base that maps action names to Swing Actions for one text component, plus a factory
 * that picks the implementation from the component type and its editor kit. Subclasses fill
 * nameToAction and supply the grouped actions used for the toolbar and the popup menu, and callers
 * look actions up with the name constants.
 */
package rus.sketchpad.gui.components.editors.simpleeditor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLEditorKit;

public abstract class EditorKitActions {
    public static final String CUT_ACTION_NAME = "cut";
    public static final String COPY_ACTION_NAME = "copy";
    public static final String PASTE_ACTION_NAME = "paste";
    public static final String BOLD_ACTION_NAME = "bold";
    public static final String UNDERLINE_ACTION_NAME = "underline";
    public static final String ITALIC_ACTION_NAME = "italic";
    public static final String SUBSCRIPT_ACTION_NAME = "subscript";
    public static final String SUPERSCRIPT_ACTION_NAME = "superscript";
    protected static final String ACTION_NAME_KEY = "editor-action-name";

    protected JTextComponent editor;
    /**
     * Maps name strings to Action objects; it is filled by subclasses after construction.
     */
    protected Map nameToAction;

    public EditorKitActions(JTextComponent editor) {
        this.editor = editor;
        nameToAction = new HashMap(16);
    }

    /**
     * Components that are not JEditorPane and editor panes with a DefaultEditorKit get
     * DefaultEditorActions; HTMLEditorKit gets HtmlEditorActions, and any other kit throws. The
     * HTML check must come first because HTMLEditorKit is itself a subclass of DefaultEditorKit.
     */
    public static EditorKitActions forComponent(JTextComponent editor) {
        if (!(editor instanceof JEditorPane)) {
            return new DefaultEditorActions(editor);
        }
        EditorKit kit = ((JEditorPane) editor).getEditorKit();
        if (kit instanceof HTMLEditorKit) {
            return new HtmlEditorActions((JEditorPane) editor);
        } else if (kit instanceof DefaultEditorKit) {
            return new DefaultEditorActions((JEditorPane) editor);
        } else {
            throw new UnsupportedOperationException("Can create the action set for editor kit '" + kit.getClass().getName() + "'");
        }
    }

    public Action byName(String actionName) {
        // Returns null for a name that was never registered.
        return (Action) nameToAction.get(actionName);
    }

    public abstract Action[][] getToolbarActions();

    public abstract Action[][] getPopupMenuActions();
}
