/*
 * A text pane for expressions that gets its document from AEEditorKit. By default, a navigation
 * filter keeps the caret and selection ends off the inside of identifier tokens, snapping them to
 * the nearer edge or to the far edge in the direction of travel. Free editing removes the filter
 * and records the setting in the document. The pane's insets are stored here and copied into any
 * ExpressionDocument it is given.
 */
package rus.sketchpad.helpers.expressions.editorkit;

import java.awt.Insets;

import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

import rus.sketchpad.helpers.expressions.parser.Token;

public class AEEditorPane extends JTextPane {

    /**
     * One filter instance is kept, so free editing can be switched off and back on without
     * creating a new one.
     */
    private final SelectionNavigationFilter navigationFilter = new SelectionNavigationFilter();

    private Insets insets = new Insets(0,0,0,0);

    public AEEditorPane() {
        this.setNavigationFilter(navigationFilter);
        // Applies the zero insets to the document created during superclass construction, which
        // setDocument skipped because this field was still null then.
        this.setInsets(insets);
    }

    @Override
    protected EditorKit createDefaultEditorKit() {
        return new AEEditorKit();
    }

    public AEDocument getAEDocument() {
        // Throws ClassCastException if the current document is not an AEDocument.
        return (AEDocument)getDocument();
    }

    public void setFreeEditing(final boolean freeEditing) {
        if (freeEditing) {
            this.setNavigationFilter(null);
        } else {
            this.setNavigationFilter(navigationFilter);
        }
        getAEDocument().setAllowFreeEditing(freeEditing);
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
        getAEDocument().setInsets(this.insets);
    }

    @Override
    public Insets getInsets() {
        return insets;
    }

    @Override
    public void setDocument(Document doc) {
        super.setDocument(doc);
        // The null check covers the call made while the JTextPane constructor installs its first
        // document, before this class's field initializers have run.
        if(doc instanceof ExpressionDocument && insets != null)
            ((ExpressionDocument)doc).setInsets(insets);
    }

    /**
     * Keeps the caret off the inside of identifier tokens.
     */
    private class SelectionNavigationFilter extends NavigationFilter {

        @Override
        public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
            // Snaps to the nearer edge of an identifier, and to its start on a tie. For example,
            // with a token at 4..10, dot 7 gives 3 versus 3 and moves to 4, while dot 8 gives 2
            // versus 4 and moves to 10.
            final Token token = ((ExpressionDocument)getDocument()).getToken(dot);
            if (token != null && AEDocument.isIdentifier(token)) {
                int sdot = token.getStartPos();
                int edot = token.getEndPos();
                if (edot-dot >= dot-sdot)
                    fb.setDot(sdot, bias);
                else
                    fb.setDot(edot, bias);
            } else {
                super.setDot(fb, dot, bias);
            }
        }

        @Override
        public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
            // Applies the same snapping when a selection is extended, so the moving end never
            // lands inside an identifier.
            final Token token = ((ExpressionDocument)getDocument()).getToken(dot);
            if (token != null && AEDocument.isIdentifier(token)) {
                int sdot = token.getStartPos();
                int edot = token.getEndPos();
                if (edot-dot >= dot-sdot)
                    fb.moveDot(sdot, bias);
                else
                    fb.moveDot(edot, bias);
            } else {
                super.moveDot(fb, dot, bias);
            }
        }

        @Override
        public int getNextVisualPositionFrom(JTextComponent text, int position, Position.Bias bias, int direction, Position.Bias[] biasRet) throws BadLocationException {
            // Lets the default rule find the next position, then pushes it out of any identifier
            // it lands in. For example, moving EAST from 4 to 5 inside a token at 4..10 returns
            // 10.
            int pos = super.getNextVisualPositionFrom(text, position, bias, direction, biasRet);
            final Token token = ((ExpressionDocument)getDocument()).getToken(pos);
            if (token != null && AEDocument.isIdentifier(token)) {
                int sdot = token.getStartPos();
                int edot = token.getEndPos();
                if (pos == sdot || pos == edot)
                    return pos;
                // Any direction other than the four compass constants keeps the default position.
                switch (direction) {
                    case SwingConstants.EAST:
                    case SwingConstants.SOUTH:
                        return edot;
                    case SwingConstants.WEST:
                    case SwingConstants.NORTH:
                        return sdot;
                }
            }
            return pos;
        }
    }

}
