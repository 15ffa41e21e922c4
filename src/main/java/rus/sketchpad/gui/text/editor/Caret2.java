/*
 * Connects a RawTextPane to a TextCursor: editing and motion requests go to the cursor, then
 * listeners are notified and the blink restarts so the caret shows solid. A Swing Timer toggles
 * blinkOn while the caret is editable, and each toggle repaints only the caret rectangle. Focus
 * changes show or hide the caret through updateBlink. The cursor starts at the view's start
 * position and is replaced when the caret is placed at a point.
 */
package rus.sketchpad.gui.text.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.text.TextDocument;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.flavours.text.structure.MathModeBlock;
import rus.sketchpad.gui.text.ui.RawTextPane;
import rus.sketchpad.helpers.ChangeListenerList;

import sun.swing.DefaultLookup;

import tex.tree.Block;
import tex.tree.Container2;
import tex.tree.Element2;
import tex.tree.Indexer;
import tex.tree.Position2;

public class Caret2 {

    private static final Log log = LogFactory.getLog(Caret2.class);

    protected final RawTextPane editor;
    protected final TextDocument document;
    private final ChangeListenerList listeners = new ChangeListenerList();
    protected TextCursor cursor;
    protected boolean editable = true;
    protected boolean visible = false;
    private transient boolean blinkOn = true;
    /**
     * The timer fires on the event dispatch thread; when not editable the blink phase stays as it
     * is.
     */
    private final ActionListener blinkListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (editable) {
                blinkOn = ! blinkOn;
                repaintCaret();
            }
        }
    };
    /**
     * Milliseconds; the constructor replaces it with the look-and-feel's text-area blink rate when
     * one can be read.
     */
    private int blinkRate = 500;

    private final Timer flasher = new Timer(blinkRate, blinkListener);
    private Color caretColor = Color.BLACK;
    private final FocusListener focusListener = new FocusListener() {
        public void focusGained(FocusEvent e) {
            setVisible(true);
        }
        public void focusLost(FocusEvent e) {
            setVisible(false);
        }
    };
    private static final Stroke caretStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    public Caret2(RawTextPane editor, TextDocument document) {
        this.editor = editor;
        this.document = document;
        cursor = document.getModel().getView(editor).getStartPosition();
        editor.addFocusListener(focusListener);
        try {
            // The lookup falls back to the current rate; any failure is logged and the 500 ms
            // default kept.
            setBlinkRate(DefaultLookup.getInt(editor, editor.getUI(),
                                              "TextArea.caretBlinkRate", blinkRate));
        }
        catch (Throwable ok) {
            log.warn( ok.getMessage() );
        }
        // Started regardless of focus; the next updateBlink stops it if the caret is hidden,
        // read-only or has no positive rate.
        flasher.start();
    }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        updateBlink(false);
    }

    public boolean isEditable() { return editable; }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateBlink(false);
    }

    private void updateBlink(boolean restart) {
        // Blinking needs all three: editable, focused and a positive rate.
        boolean blink = editable && visible && (blinkRate > 0);
        if (blink) {
            if (restart) flasher.restart();
            else if (! flasher.isRunning()) flasher.start();
        }
        else { flasher.stop(); }
        // When not blinking, blinkOn stays false, so paint skips the caret line; losing focus
        // therefore hides the caret.
        blinkOn = blink;
        repaintCaret();
    }

    /**
     * After a change the caret is shown at once and the next toggle is a full period away, so it
     * does not vanish while typing; nothing happens when the timer is stopped.
     */
    private void restartBlink() {
        if (flasher.isRunning()) {
            flasher.setInitialDelay(blinkRate);
            flasher.restart();
            blinkOn = true;
            repaintCaret();
        }
    }

    private void repaintCaret() {
        Rectangle rect = getCaretBounds();
        editor.paintImmediately(rect);
    }

    public void addChangeListener(ChangeListener hl) { listeners.addListener(hl); }
    public void removeChangeListener(ChangeListener hl) { listeners.removeListener(hl); }

    public void moveCaret(MovementCommand command, boolean extendSelection) {
        // The cursor takes a clearSelection flag, the inverse of extendSelection.
        cursor.moveCaret(command, ! extendSelection);
        notifyChanged();
        editor.repaint();
    }
    
    public void insertText(String s) {
        if(editable) {
            cursor.insertText(s);
            notifyChanged();
        }
    }

    public void backspace() {
        if(editable) {
            // Moving left without clearing keeps the anchor, so the range grows by one leftward
            // step from the caret, and deleteSelection removes the whole range.
            cursor.moveCaret(MovementCommand.LEFT, false);
            cursor.deleteSelection();
            notifyChanged();
        }
    }

    public void delete() {
        if(editable) {
            // Same as backspace, one step to the right.
            cursor.moveCaret(MovementCommand.RIGHT, false);
            cursor.deleteSelection();
            notifyChanged();
        }
    }

    public void deleteSelection() {
        cursor.deleteSelection();
    }

    /**
     * Delegates to {@link TextCursor#selectionRange(Block)}
     * @param  block Call scope
     * @return start and end offsets of the selected part of the block, or null if none of it is selected
     */
    public int[] selectionRange(Block block) {
        return cursor.selectionRange(block);
    }

    public Format2 getFormat() {
        return cursor.getSelectionFormat(editor.defaultFormat());
    }

    public Position2 getCaretPosition() {
        return cursor.getCaretPosition();
    }

    public Position2 getAnchorPosition() {
        return cursor.getAnchorPosition();
    }

    public boolean hasSelection() {
        // A selection exists whenever the caret and anchor are not at the same position.
        return ! getCaretPosition().sameAs(getAnchorPosition());
    }

    public int getBlinkRate() { return blinkRate; }

    /**
     * A rate of zero or less leaves the timer delay as it was, but makes updateBlink stop the
     * timer; restart applies a new period at once.
     */
    public void setBlinkRate(int rate) {
        if (rate != this.blinkRate) {
            this.blinkRate = rate;
            if (rate > 0) flasher.setDelay(rate);
            updateBlink(true);
        }
    }

    /**
     * During the off phase only the underline is drawn. The caret is a vertical line at the caret
     * offset's x, rounded to the nearest pixel. It runs from 2 pixels below the block's top to 2
     * above top plus height, where height is the font height plus ascent. Nothing is drawn while
     * the block has no bounds.
     */
    public void paint(Graphics2D g) {
        if (! editable) return;
        if (! blinkOn) {
            paintSelection(g);
            return;
        }
        Position2 pos = cursor.getCaretPosition();
        Indexer indexer = pos.block.getView(editor);
        Rectangle rect = indexer.getBounds();
        if (null == rect) { return; }
        Element2.Point2 caretPoint = indexer.getPoint(pos.offset);
        float height = indexer.getMetrics().height + indexer.getMetrics().ascent;

        g.setStroke(caretStroke);
        g.setColor(caretColor);
        int x = (int) (rect.x + caretPoint.x + 0.5);
        g.drawLine(x, rect.y + 2, x, rect.y + (int)height - 2);

        paintSelection(g);
    }

    /**
     * Draws a line along the bottom of the caret's container when that container or one of its
     * ancestors is a MathModeBlock.
     */
    private void paintSelection(Graphics2D g) {
        Container2 container = cursor.getCaretPosition().block.getContainer();
        if (! isInsideTextStructure(container)) { return; }
        Rectangle rect = container.getView(editor).getBounds();
        if (null == rect) { return; }

        g.setStroke(caretStroke);
        g.setColor(caretColor);
        g.drawLine(rect.x, rect.y + rect.height,
                rect.x + rect.width, rect.y + rect.height);
    }

    private boolean isInsideTextStructure(Container2 container) {
        while (null != container) {
            if (container instanceof MathModeBlock) return true;
            container = container.getContainer();
        }
        return false;
    }

    /**
     * A 3-pixel-wide strip around the caret x, used as the repaint area; an empty rectangle while
     * the block has no bounds.
     */
    protected Rectangle getCaretBounds() {
        Position2 pos = cursor.getCaretPosition();
        Indexer indexer = pos.block.getView(editor);
        Element2.Metrics metrics = indexer.getMetrics();
        Element2.Point2 caretPoint = indexer.getPoint(pos.offset);
        float height = metrics.height + metrics.ascent;
        Rectangle rect = indexer.getBounds();
        if (null == rect) return new Rectangle(0, 0, 0, 0);
        int x = (int) (rect.x + caretPoint.x);
        return new Rectangle(x - 1, rect.y - 1, 3, (int)(rect.y + height + 2));
    }

    public void setCaretAt(Point point) {
        // The previous cursor is replaced by one hit-tested from the renderer at point.
        cursor = cursorAt(point);
        Element2 e = cursor.getCaretPosition().block;
        // Logs the containment chain of the new caret block at debug level.
        while (null != e) {
            log.debug(e);
            e = e.getContainer();
        }
        log.debug("");
        notifyChanged();
    }

    public TextCursor cursorAt(Point point) {
        // Only computes a cursor; the caret keeps its current one.
        return document.rendererFor(editor).createView(new Element2.Point2(point.x, point.y));
    }

    public void setSelection(Position2 anchor, Position2 caret) {
        cursor.setSelection(anchor, caret);
        notifyChanged();
    }

    private void notifyChanged() {
        // The blink restart comes first, so the caret is in its shown phase when listeners run.
        restartBlink();
        listeners.notifyListeners(this);
    }

    public TextCursor getAssociatedCursor() {
        return cursor;
    }
}
