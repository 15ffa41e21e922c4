/*
 * Shared base for the editor actions. It resolves the RawTextPane from an event's source,
 * serializes the cursor's selection to LaTeX, issues placeholder ids from one static counter, and
 * moves the caret to a placeholder by id. Actions that insert placeholders take an id from
 * nextPlaceholderId, build TeX with it, insert it, then call moveCaretIntoPlaceholder with the
 * same id.
 */
package rus.sketchpad.gui.text.ui.editorActions;

import app.textnav.TeXEditor;
import app.textnav.TextStructures;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import tex.Element2;
import tex.EditorBox;
import tex.Visitor;

import rus.sketchpad.gui.text.editor.TextCursor;
import rus.sketchpad.gui.text.flavours.text.structure.Placeholder;
import rus.sketchpad.gui.text.serialization.LatexSerializer;
import rus.sketchpad.gui.text.serialization.SerializationException;
import rus.sketchpad.gui.text.ui.RawTextPane;

import tex.tree.Position2;

/**
 * The root class for all editor actions of the editor pane.
 */
public abstract class TeXAction extends AbstractAction {

    /**
     * @see #nextPlaceholderId()
     */
    private static int placeholderId = 0;


    public TeXAction() {
    }

    public TeXAction(String name) {
        super(name);
    }

    /**
     * Returns null when the event is null or its source is not a RawTextPane, so callers must
     * check the result before using it.
     */
    protected RawTextPane getEditor(ActionEvent e) {
        RawTextPane editor = null;
        if (e != null) {
            Object s = e.getSource();
            if (s instanceof RawTextPane) {
                editor = (RawTextPane) s;
            }
        }
        return editor;
    }

    /**
     * Requires an EditorBox cursor and throws otherwise. With mathMode set, the serializer writes
     * math-mode tags, and when both the caret and the anchor lie inside structures the result is
     * also wrapped in $...$.
     */
    protected String selectedText(ActionEvent e, boolean mathMode) {

        RawTextPane tp = getEditor(e);
        TextCursor selection = tp.getTextCaret().getAssociatedCursor();
        if (!(selection instanceof EditorBox))
            throw new UnsupportedOperationException("Can save selection in TeXDocument only!");
        TeXEditor src = (TeXEditor) selection;

        String result;
        try {
            LatexSerializer s = new LatexSerializer();
            s.setWriteMathmodeTags(mathMode);
            src.serializeSelection(s);
            result = s.getResult();
        } catch (SerializationException texSE) {
            throw new RuntimeException("Error in serialization", texSE);
        }
        boolean b = TextStructures.isInsideStructure(selection.getCaretPosition().block)
                && TextStructures.isInsideStructure(selection.getAnchorPosition().block);
        if (b && mathMode) {
            result = "$" + result + "$";
        }
        return result;
    }

    /**
     * The counter is shared by all actions: the first call returns "0", the next "1", and so on.
     */
    public static String nextPlaceholderId() {
        return Integer.toString(placeholderId++);
    }


    /**
     * Moves the caret into the placeholder with the given id.
     *
     * @param tp the text pane whose cursor is moved
     * @param id the placeholder id
     */
    protected void moveCaretIntoPlaceholder(final RawTextPane tp, final String id) {
        TextCursor ec = tp.getTextCaret().getAssociatedCursor();
        // The search starts from the container of the caret's block, so the placeholder must lie
        // under that container after insertion.
        Element2 newRoot = (Element2) ec.getCaretPosition().block.getContainer();
        moveCursorIntoPlaceholder(ec, newRoot, id);
    }

    /**
     * Visits the tree and sets an empty selection at offset 0 of each placeholder whose id
     * matches. With several matches the last one visited wins; with none the cursor stays put.
     */
    public static void moveCursorIntoPlaceholder(final TextCursor ec, Element2 newRoot, final String id) {
        newRoot.accept(new Visitor.DefaultVisitor() {
            public void placeholder(Placeholder ph) {
                if (id.equals(ph.id())) {
                    Position2 ps = new Position2(ph, 0);
                    ec.setSelection(ps, ps);
                }
            }
        });
    }
}
