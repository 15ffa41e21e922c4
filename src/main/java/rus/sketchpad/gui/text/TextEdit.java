/*
 * Swing component that shows and edits a DocumentModel. setDocument creates the renderer and the
 * TextEditor and registers mouse handling. Every other method that uses them needs setDocument to
 * have been called first. Key-released events pass through a fixed chain of key handlers, and
 * clicks go to the editor. A repaint follows each key and click event. Painting draws the
 * document, then the editor's overlay.
 */
package rus.sketchpad.gui.text;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import model.TextNode;
import rus.sketchpad.gui.TeX.util.TeXMetrics;
import rus.sketchpad.gui.text.editor.TextEditor;
import rus.sketchpad.gui.text.format.TextFormat;

public class TextEdit extends JComponent implements MouseListener, TextComponent {
    private DocumentModel document;
    private TextRenderer renderer;
    /**
     * Null until setDocument; package-visible so other classes in this package can reach it.
     */
    TextEditor editor;

    private final KeyHandler keyHandlerOne = new KeyHandlerOne(this);
    private final KeyHandler keyHandlerTwo = new KeyHandlerTwo(this);
    private final KeyHandler keyHandlerThree = new KeyHandlerThree(this);
    private final KeyHandler keyHandlerFour = new KeyHandlerFour(this);
    private final KeyHandler keyHandlerSix = new KeyHandlerSix(this);
    private final KeyHandler keyHandlerFive = new KeyHandlerFive(this);

    /**
     * Handlers are tried in this order, so keyHandlerFive runs before keyHandlerSix even though it
     * is declared after it.
     */
    private final KeyHandler[] keyHandlers = {
            keyHandlerOne,
            keyHandlerTwo,
            keyHandlerThree,
            keyHandlerFour,
            keyHandlerFive,
            keyHandlerSix
    };

    public void setDocument(DocumentModel document) {
        this.document = document;
        this.renderer = document.createRenderer(this);
        this.editor = new TextEditor(this, document);
        this.addMouseListener(this);
    }

    public DocumentModel getDocument() {
        return document;
    }

    public boolean isEditing() {
        return editor.isEditing();
    }

    public void setEditable(boolean editable) {
        editor.setEditable(editable);
    }

    public void insertText(String text) {
        editor.insertText(text);
    }

    public void refresh() {
        repaint();
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        try {
            super.processKeyEvent(e);
            // Pressed and typed events still reach the superclass and are repainted, but never
            // reach the handlers.
            if (e.getID() != KeyEvent.KEY_RELEASED)
                return;
            // The first handler that accepts the event stops the chain
            for (int i = 0; i < keyHandlers.length; i++) {
                KeyHandler h = keyHandlers[i];
                if (h.handleKey(e))
                    break;
            }
        } finally {
            repaint();
        }
    }

    public void mouseClicked(MouseEvent e) {
        try {
            editor.handleClick(e.getPoint());
        } finally {
            repaint();
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public long getScaledWidth() {
        // Converts the pixel width to scaled units, using the scale TeXMetrics gives without a
        // graphics context.
        return getWidth() * TeXMetrics.getScale((Graphics2D) null);
    }

    public boolean isCurrentNode(TextNode node) {
        final TextNode currentNode = editor.getCursor().node;
        // True only while editing, when the cursor sits in the node itself or in a direct child of
        // it; short-circuiting skips getParent when not editing or on an exact match.
        return isEditing() && (currentNode == node || currentNode.getParent() == node);
    }

    public TextFormat filterFormat(TextFormat f) {
        // Passes every format through unchanged.
        return f;
    }

    public int[] getCharPositions(TextNode node) {
        return editor.getCharPositions(node);
    }

    @Override
    public void paint(Graphics g) {
        final Graphics2D g2 = (Graphics2D) g;
        // Renders over the whole component area rather than the clip of g.
        final Rectangle clipBounds = new Rectangle(0, 0, getWidth(), getHeight());
        final Object hint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderer.paint(g2, clipBounds);
        // Drawn after the document so the editor's marks appear on top; the saved antialiasing
        // hint is then restored for the caller.
        editor.paint(g2);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }
}
