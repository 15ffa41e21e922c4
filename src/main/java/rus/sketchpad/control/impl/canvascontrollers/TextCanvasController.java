/*
 * Adds inline text editing and hyperlink handling to the resizable component controller for text
 * objects. An edit gesture opens an inline editor when the text has empty glue and is editable on
 * the sheet, and the properties dialog otherwise. While the editor is open, presses are consumed
 * but still passed on, so resizing keeps working. The editor field is the shared state: Ctrl+Enter
 * and deselection commit it, Escape rolls it back, and the editor's own submit or reset clears it.
 * Activated hyperlinks run a script or open a URL through the application.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import adapters.BorderAdapter;
import adapters.TextStyleAdapter;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.editors.AbstractTextInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.DefaultInlineEditorCallback;
import rus.sketchpad.gui.components.editors.richeditor.InlineEditorCallback;
import rus.sketchpad.gui.dialogs.CanvasObjectFilter;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.view.ErrorReporter;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.BoundsContext;
import rus.sketchpad.view.styles.ComponentStyle;

public class TextCanvasController extends ComponentResizeController implements HyperlinkListener {
    private static final Log log = LogFactory.getLog(TextCanvasController.class);

    private boolean dispatched = false;
    /**
     * Non-null only while an inline edit is open; each path that closes the editor sets it back to
     * null.
     */
    private AbstractTextInlineEditor inlineEditor;

    public TextCanvasController(TextComponent2 factory, TextObject object) {
        super(factory, object);
    }

    @Override
    protected void dispatchEvent(MouseEvent ev) {
        if (!dispatched) {
            dispatched = true;
        }
        super.dispatchEvent(ev);
    }

    @Override
    public void handleMousePressed(ISheet activeSheet, ViewCanvas canvas, MouseEvent ev, boolean doit) {
        // Runs on every press, before any branch returns.
        setContext(activeSheet, canvas);

        if (null != inlineEditor) {
            // Consuming before the base chain keeps its double-click check from opening the
            // properties dialog over the open editor.
            ev.consume();
            super.handleMousePressed(activeSheet, canvas, ev, doit);
            return;
        }

        // Check for an edit gesture
        if (isEditGesture(activeSheet, ev)) {
            // Edit the text inline or show the properties dialog
            if (((TextObject) object).getGlue() instanceof EmptyComponentGlue) {
                // Text is edited in place only when the model allows editing on this sheet; a
                // non-editable text gets neither editor nor dialog.
                if (ModelHelpers.isEditable(object, activeSheet)) {
                    createInlineEditor(activeSheet, canvas);
                }
            } else {
                // Glued text opens the dialog, with the selection's transaction marked active.
                showPropertiesDialog(activeSheet, canvas, beginTransaction());
            }
            // This consume likewise stops the base double-click check from opening a second
            // dialog.
            ev.consume();
        }

        super.handleMousePressed(activeSheet, canvas, ev, doit);
    }

    private boolean isEditGesture(ISheet activeSheet, MouseEvent ev) {
        IApplicationGlobal application = activeSheet.getWorkbook().getApplication();
        final ComponentBorder border = getComponentBorder();
        // Only a left press inside the component border can count.
        if (SwingUtilities.isLeftMouseButton(ev) && border.containsPoint(ev.getPoint())) {
            if (application.getModeSettings().isEditorMode()) {
                // In editor mode exactly two clicks are needed, so a triple click does not count.
                // Outside editor mode, any single press counts when the model restriction allows
                // editing.
                return 2 == ev.getClickCount();
            } else {
                return ((TextObject) object).getModelRestriction().isEditable();
            }
        } else {
            return false;
        }
    }

    private void createInlineEditor(final ISheet activeSheet, final ViewCanvas canvas) {
        final ComponentBorder border = getComponentBorder();

        canvas.setEditedObject(object);

        final DefaultInlineEditorCallback callback = new DefaultInlineEditorCallback(
                activeSheet.getUndoManager(), object, activeSheet, canvas, "text", "undo.settext.single", true) {
            @Override
            public InlineEditorCallback.Result dispatchEvent(MouseEvent e) {
                // A locked editor gets its mouse events ignored outright.
                if (inlineEditor.isLocked()) {
                    return InlineEditorCallback.Result.IGNORE;
                }

                Point localized = e.getPoint();

                // Presses, releases and drags inside the border, or during a resize, go back to
                // this controller and are marked IGNORE so the editor skips them. Events outside
                // go to the default handling.
                if (border.isInside(localized) || resizing) {
                    switch (e.getID()) {
                        case MouseEvent.MOUSE_PRESSED:
                            // The editor is open at this point, so the press takes the consume
                            // branch above instead of restarting editing; only presses pass doit
                            // as true.
                            handleMousePressed(sheet, canvas, e, true);
                            break;
                        case MouseEvent.MOUSE_RELEASED:
                            handleMouseReleased(sheet, canvas, e, false);
                            break;
                        case MouseEvent.MOUSE_DRAGGED:
                            handleMouseDragged(sheet, canvas, e, false);
                            break;
                    }
                    return InlineEditorCallback.Result.IGNORE;
                }
                return super.dispatchEvent(e);
            }

            @Override
            public void submitted(Object text) {
                super.submitted(text);
                // Clearing the field after a submit or reset lets the next gesture open a fresh
                // editor.
                inlineEditor = null;
            }

            @Override
            public void resetted() {
                super.resetted();
                inlineEditor = null;
            }
        };

        // An editor still open is hidden before its field is replaced.
        if (inlineEditor != null) {
            inlineEditor.hideInlineEditor(false);
        }

        inlineEditor = AbstractTextInlineEditor.create(new BorderAdapter(border),
                new TextStyleAdapter((ComponentStyle) ((TextObject) object).getStyle()),
                new CanvasObjectFilter(this.object),
                ((TextObject) object).getText(), true, true, canvas, activeSheet.getWorkbook().getApplication(),
                activeSheet, callback);
        // Whether the editor grows with its text follows the component style.
        inlineEditor.setSizeByContent(((ComponentStyle) ((TextObject) object).getStyle()).isResizeByContent());
    }

    @Override
    public void handleKeyDown(ISheet activeSheet, BoundsContext bc, KeyEvent ev, boolean doit) {
        // The base key chain and script dispatch run first, with doit false.
        super.handleKeyDown(activeSheet, bc, ev, false);

        switch (ev.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                // The modifiers must equal the Ctrl mask exactly, so Ctrl+Shift+Enter does not
                // commit.
                if (InputEvent.CTRL_MASK == ev.getModifiers()) {
                    commitInlineEditor();
                }
                break;
            case KeyEvent.VK_ESCAPE:
                rollbackInlineEditor();
                break;
        }
    }

    @Override
    protected void resizeObject(TextComponent textComponent, ComponentBorder cb,
                                MouseEvent ev) {
        super.resizeObject(textComponent, cb, ev);
        // Keeps an open editor aligned with the component after each resize.
        if (null != inlineEditor) {
            inlineEditor.updateEditorPosition();
        }
    }

    @Override
    public void onDeselect(ISheet activeSheet, ViewCanvas canvas, ICanvasObject next) {
        // Typed text is committed before the base deselect dispatches blur and rolls back any
        // still-active controller transaction.
        commitInlineEditor();
        super.onDeselect(activeSheet, canvas, next);
    }


    private void commitInlineEditor() {
        if (inlineEditor != null) {
            inlineEditor.commitAndHide();
            inlineEditor = null;
        }
    }

    private void rollbackInlineEditor() {
        if (inlineEditor != null) {
            inlineEditor.rollbackAndHide();
            inlineEditor = null;
        }
    }

    /**
     * ***********************************************************************************************
     * Implements HyperlinkListener
     * ************************************************************************************************
     */

    public void hyperlinkUpdate(HyperlinkEvent e) {
        // The link description decides the action; the event's URL is used only when the
        // description has neither recognised prefix.
        String target = e.getDescription();
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (target.startsWith("javascript:")) {
                String script = target.substring("javascript:".length());
                // Script errors are reported and logged here, not rethrown.
                ScriptingContext ctx = activeSheet.getScriptingContext();
                try {
                    ctx.evaluateIn(ScriptSource.ofScript(script), object);
                } catch (Throwable ex) {
                    ErrorReporter.report(ex);
                    log.error("Error in script", ex);
                }
            } else if (target.startsWith("www.")) {
                try {
                    URL url = new URL("http://" + target);
                    activeSheet.getWorkbook().getApplication().openURL(url);
                } catch (MalformedURLException e1) {
                    log.error("Incorrect url", e1);
                }
            } else if (e.getURL() != null) {
                activeSheet.getWorkbook().getApplication().openURL(e.getURL());
            } else {
                // Other targets resolve against the workbook's source URL; with no source, or a
                // source with no URL, nothing opens.
                ResourceStore source = activeSheet.getWorkbook().getSource();
                if (source != null) {
                    URL context = source.toURL();
                    if (context != null) {
                        try {
                            URL url = new URL(context, target);
                            activeSheet.getWorkbook().getApplication().openURL(url);
                        } catch (MalformedURLException e1) {
                            log.error("Incorrect url", e1);
                        }
                    }
                }
            }
            // After activation the rollover cursor stays, because the pointer is still over the
            // link.
            setDefaultCursor("ROLLOVER_CURSOR");
        } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            setDefaultCursor("ROLLOVER_CURSOR");
        } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
            setDefaultCursor("DEFAULT_CURSOR");
        }
    }

    @Override
    public boolean isRolloverAllowed(ISheet activeSheet, ViewCanvas canvas, Point rollover) {
        // Rollover is refused outright unless the sheet setting allows it; otherwise the base
        // class decides.
        if (activeSheet.getSettings().isRolloverComponentContent()) {
            return super.isRolloverAllowed(activeSheet, canvas, rollover);
        }
        return false;
    }
}
