/*
 * Holds a text component's Swing actions in a map keyed by name, which byName reads. forComponent
 * picks the subclass from the component: plain text components and panes with a DefaultEditorKit
 * get DefaultEditorKitActions, panes with an HTMLEditorKit get HTMLEditorKitActions, and any other
 * kit throws. Subclasses supply the toolbar and popup-menu action layouts as two-dimensional
 * arrays.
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

public abstract class AbstractEditorKitActions
{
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
     * Raw map from an action name, such as CUT_ACTION_NAME, to its Action; it starts empty, and
     * byName casts what it gets.
     */
    protected Map nameToAction;

    public AbstractEditorKitActions( JTextComponent editor )
    {
        this.editor = editor;
        nameToAction = new HashMap(16);
    }

    public static AbstractEditorKitActions forComponent( JTextComponent jTextComponent )
    {
        if ( !(jTextComponent instanceof JEditorPane) )
        {
            return new DefaultEditorKitActions(jTextComponent);
        }

        JEditorPane jEditorPane = (JEditorPane) jTextComponent;
        EditorKit editorKit = jEditorPane.getEditorKit();
        // HTMLEditorKit is a subclass of DefaultEditorKit, so this test must come first, or HTML
        // panes would get the plain action set.
        if ( editorKit instanceof HTMLEditorKit )
        {
            return new HTMLEditorKitActions(jEditorPane);
        }
        else if ( editorKit instanceof DefaultEditorKit )
        {
            // Other DefaultEditorKit subclasses, such as StyledEditorKit, also land here.
            return new DefaultEditorKitActions(jEditorPane);
        }
        else
        {
            throw new UnsupportedOperationException(
                    "Can create the action set for editor kit '" + editorKit.getClass().getName() + "'");
        }
    }

    public Action byName( String name )
    {
        // A name with no registered action gives null.
        return (Action) nameToAction.get(name);
    }

    public abstract Action[][] getToolbarActions();

    public abstract Action[][] getPopupMenuActions();

}
