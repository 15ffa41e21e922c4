/*
 * Floats a formula editor (a CalculatorPanel) over a canvas, next to the bounds that an
 * EditorBorder reports. The static create method builds the panel, shows it and focuses the text.
 * The constructor attaches the panel to the canvas, starts an ObjectPickController so that canvas
 * objects the user picks are inserted into the formula, and listens for border moves so it can
 * reposition. Every key event goes to the InlineEditorCallback, whose Result decides whether to
 * submit, discard or keep editing. Hiding detaches the panel, returns focus to the canvas and
 * deactivates the picker.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import editing.EditorBorder;
import editing.EditorStyle;
import editing.LocationListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import filter.Filter;
import filter.NoneFilter;
import rus.sketchpad.control.impl.controllers.ObjectPickController;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.gui.components.expression.CalculatorPanel;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.view.ViewCanvas;

public class ExpressionInlineEditor extends JPanel implements EditorListener {

    private static final Log log = LogFactory.getLog(ExpressionInlineEditor.class);

    /**
     * This flag is exposed only through its getter and setter, and nothing in this class reads it.
     */
    private boolean dispatchLastEvent = false;

    /**
     * This controller is given this panel as its listener, so it calls back into objectGathered
     * and objectMissed.
     */
    private final ObjectPickController gatherer;

    private final ViewCanvas canvas;

    private final EditorBorder border;

    private final LocationListener locationListener;

    private final EditorStyle style;

    /**
     * Each instance builds its own calculator panel from the short edit-function layout resource.
     */
    private final CalculatorPanel editor =
            new CalculatorPanel("/rus/sketchpad/gui/components/expression/EditFunctionShort.xml");

    private final InlineEditorCallback editorCallback;

    /**
     * The constructor has already positioned and wired the panel. This method then shows it, and
     * focusEditor selects all of its text so that typing replaces the existing content.
     */
    public static ExpressionInlineEditor create(
            EditorBorder border,
            EditorStyle style,
            Filter filter,
            ViewCanvas canvas,
            IApplicationGlobal global,
            InlineEditorCallback editorCallback,
            CalculatorPanel.ObjectFormatter formatter) {

        ExpressionInlineEditor editor =
                new ExpressionInlineEditor(border, style, filter, canvas, global, editorCallback, formatter);
        editor.setVisible(true);
        editor.focusEditor();
        return editor;
    }

    private ExpressionInlineEditor(EditorBorder border, EditorStyle style,
                                   Filter filter,
                                   ViewCanvas canvas, IApplicationGlobal global,
                                   InlineEditorCallback editorCallback,
                                   CalculatorPanel.ObjectFormatter formatter) {

        // The controller is created first because it takes this instance, but it is activated only
        // near the end of the constructor.
        this.gatherer = new ObjectPickController(global, filter, this);

        this.canvas = canvas;
        this.border = border;
        this.style = style;
        canvas.attachEditor(this);

        this.editor.setObjectFilter(filter);
        this.editor.setFormatter(formatter);


        this.editorCallback = editorCallback;

        setupKeyboardEventListener();
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        setLayout(new BorderLayout());

        add(editor, BorderLayout.CENTER);

        // setup editor scope
        setupEditor();

        // The callback receives the inner calculator panel, not this wrapper panel.
        editorCallback.editorCreated(editor);

        // Listen for new bounds
        this.locationListener = new LocationListener() {
            public void locationChanged() {
                updateEditorPosition();
            }
        };

        // From here on, each change of the border's bounds repositions the panel through
        // locationChanged.
        border.attachToEditor(locationListener);

        // initialize formulas gatherer
        gatherer.activate(filter == NoneFilter.NONE ? false : true);

        // initialize mouse cursor
        setCursor(canvas.getCursor());

        // absorb all mouse clicks, while editor is in visible state
        addMouseListener(new MouseAdapter() {
        });

        repaint();
    }

    public void focusEditor() {
        editor.requestFocusInWindow();//in order to make selectAll() appliable
        editor.selectAll();
    }

    /**
     * Tries four placements in turn: below the border, left-aligned; above it, left-aligned; below
     * it, right-aligned; above it, right-aligned. It stops at the first one that fits the visible
     * area, and the last one is used even if it does not fit. For example, with the frame at
     * (100,50) sized 80x20, a preferred size of 200x60 and a visible area 250 wide, the first
     * three tries fail, and the result is (-20,-10,200,60).
     */
    private Rectangle2D getEditorRect(ViewCanvas canvas) {

        Rectangle2D frame = border.getBounds();

        Point point = new Point((int) frame.getX(), (int) frame.getMaxY());

        // Despite the variable name, this is the preferred size.
        Dimension minimumSize = getPreferredSize();

        Rectangle2D visibleRect = canvas.getVisibleRectangle();

        Rectangle2D.Double newRect = new Rectangle2D.Double(point.getX(), point.getY(),
                minimumSize.getWidth(), minimumSize.getHeight());

        if (!visibleRect.contains(newRect)) {
            newRect.setRect(frame.getX(),
                    frame.getMinY() - minimumSize.getHeight(), minimumSize.getWidth(), minimumSize.getHeight()
            );

            if (!visibleRect.contains(newRect)) {
                newRect.setRect(frame.getMaxX() - minimumSize.getWidth(),
                        frame.getMaxY(), minimumSize.getWidth(), minimumSize.getHeight()
                );

                if (!visibleRect.contains(newRect)) {
                    newRect.setRect(frame.getMaxX() - minimumSize.getWidth(),
                            frame.getMinY() - minimumSize.getHeight(), minimumSize.getWidth(), minimumSize.getHeight()
                    );
                }
            }
        }

        return newRect;

    }

    /**
     * Truncates the border bounds to whole pixels.
     */
    private Dimension getEditorSize() {
        Rectangle2D bounds = border.getBounds();

        return new Dimension((int) bounds.getWidth(), (int) bounds.getHeight());
    }

    private void setupEditor() {
        updateEditorPosition();
        editor.setFont(style.getFont());
        editor.invalidate();
        editor.repaint();
    }

    /**
     * Coordinates are truncated to int before they are applied.
     */
    public void updateEditorPosition() {
        Rectangle2D bounds = getEditorRect(canvas);

        setLocation((int) bounds.getX(), (int) bounds.getY());
        setSize((int) bounds.getWidth(), (int) bounds.getHeight());
    }

    /**
     * All three key phases go through the callback, so a press, a type or a release can each end
     * the editing.
     */
    private void setupKeyboardEventListener() {
        editor.addEditorKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
                processResult(editorCallback.dispatchEvent(e));
            }

            public void keyPressed(KeyEvent e) {
                processResult(editorCallback.dispatchEvent(e));
            }

            public void keyReleased(KeyEvent e) {
                processResult(editorCallback.dispatchEvent(e));
            }
        });
    }

    /**
     * The panel is hidden and detached before its content is read and submitted.
     */
    public void commitAndHide() {
        hideInlineEditor();

        ScriptSource document = getContent();

        editorCallback.submitted(document);
    }

    public void rollbackAndHide() {
        hideInlineEditor();

        editorCallback.resetted();
    }

    public ScriptSource getContent() {
        return editor.getSource();
    }

    public void setContent(ScriptSource source) {
        editor.setSource(source);
    }

    /**
     * Focus goes back to the canvas component; if it cannot be taken, a warning is logged and
     * hiding continues.
     */
    public void hideInlineEditor() {
        setVisible(false);
        canvas.detachEditor(this);

        if (!canvas.getComponent().requestFocusInWindow()) {
            log.warn("Failed to obtain focus in window");
        }

        gatherer.deactivate();
    }

    /**
     * Key events coming from outside the calculator panel get the same handling as its own key
     * events.
     */
    public void dispatchEvent(KeyEvent e) {
        processResult(editorCallback.dispatchEvent(e));
    }

    /**
     * Any result other than SUBMIT or RESET leaves the editor open.
     */
    private void processResult(InlineEditorCallback.Result result) {
        if (result == InlineEditorCallback.Result.SUBMIT) {
            commitAndHide();
        } else if (result == InlineEditorCallback.Result.RESET) {
            rollbackAndHide();
        }
    }

    public void objectGathered(ICanvasObject formula) {
        editor.insertObject(formula);
    }

    /**
     * When a pick does not hit an object, the current content is committed and the editor closes.
     */
    public void objectMissed() {
        commitAndHide();
    }

    public void focusCaptured() {
    }

    public void focusReleased() {
    }

    public boolean isDispatchLastEvent() {
        return dispatchLastEvent;
    }

    public void setDispatchLastEvent(boolean dispatchLastEvent) {
        this.dispatchLastEvent = dispatchLastEvent;
    }
}
