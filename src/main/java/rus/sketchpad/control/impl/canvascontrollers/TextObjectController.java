/*
 * Controls a rich text object. A double left click opens either an inline rich text editor or a
 * property dialog. The keyboard and focus loss commit or hide that editor. Hyperlinks in the
 * object's JEditorPane run scripts or open URLs. The inlineEditor field is shared across these
 * handlers: mousePressed creates it, and keyPressed, processDrag and focusLost act on it. Only
 * focusLost sets it back to null.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.components.editors.richeditor.RichTextInlineEditor;
import rus.sketchpad.gui.components.editors.richeditor.RichTextInlineEditor.InlineEditorPane;
import rus.sketchpad.gui.components.editors.simpleeditor.PropertySetEditorCallback;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.impl.decorative.components.AbstractComponentObject;
import rus.sketchpad.model.impl.decorative.components.EmptyComponentGlue;
import rus.sketchpad.model.impl.decorative.components.IComponentBorder;
import rus.sketchpad.model.impl.decorative.components.TextObject;
import rus.sketchpad.model.impl.decorative.components.TextObjectFactory;
import rus.sketchpad.view.IView;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.ViewHelpers;
import rus.sketchpad.view.styles.ComponentStyle;

public class TextObjectController extends ComponentObjectController implements HyperlinkListener {
    private static final Log log = LogFactory.getLog(TextObjectController.class);
    public static final String JAVASCRIPT_PROTOCOL = "javascript:";
    /**
     * Ensures the hyperlink listener is added to the editor pane once. This happens lazily on the
     * first dispatched mouse event and not in the constructor.
     */
    private boolean hyperlinkListenerAdded = false;
    /**
     * The rich editor currently opened by a double click, or null.
     */
    private InlineEditorPane inlineEditor;

    public TextObjectController(TextObjectFactory objectFactory, ICanvasObject object) {
        super(objectFactory, (AbstractComponentObject)object);
    }

    protected void dispatchEvent(MouseEvent event) {
        if (!hyperlinkListenerAdded) {
            // The component must be a JEditorPane, or this cast throws.
            JEditorPane editorPane = (JEditorPane) getComponentObject().getComponent();
            editorPane.addHyperlinkListener(this);
            hyperlinkListenerAdded = true;
        }

        super.dispatchEvent(event);

    }


    public void mousePressed(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
        // setup and border sync run before any hit test, so the border checks below use the
        // object's current geometry.
        setup(sheet, canvas);
        syncComponentBorder(sheet);

        Point p = event.getPoint();

        if (SwingUtilities.isLeftMouseButton(event) && 2 == event.getClickCount()) {
            // A double click outside the component border falls through to the superclass
            // unchanged.
            if (getComponentBorder().contains(p)) {
            IComponentBorder border = ((TextObject)object).getComponentBorder();
            // A double click on the border frame, as opposed to the inside, always opens the
            // property dialog and commits tx under a localized description.
            if (border.isInBorder(p)) {
                showEditDialog(sheet, canvas, tx);
                tx.commit(SketchpadResources.formatMessage("undo.set-properties.description.single", object));
            } else if (ModelHelpers.isEditor(sheet)) {
                // attempt inline editor
                if (object.getGlue() instanceof EmptyComponentGlue) {
                    // Inline editing is offered only in editor mode and only for objects whose
                    // glue is EmptyComponentGlue; other glued objects get the dialog instead. The
                    // callback writes the "text" property through the sheet's undo manager.
                    PropertySetEditorCallback callback = new PropertySetEditorCallback(sheet.getUndoManager(), object, "text", "undo.settext.single");
                    // Any editor left open from an earlier double click is hidden first, so two
                    // editors never overlap.
                    if (this.inlineEditor != null)
                        this.inlineEditor.hideInlineEditor();
                    this.inlineEditor = RichTextInlineEditor.create(border, (ComponentStyle) object.getStyle(),
                            getComponentObject().getText(), true, false, canvas, callback);
                } else {
                    showEditDialog(sheet, canvas, tx);
                    tx.commit(SketchpadResources.formatMessage("undo.set-properties.description.single", object));
                }
            }

            // The event is consumed for every double click inside the border, even when no dialog
            // or editor opened because the sheet is not in editor mode.
            event.consume();
            } else {
                super.mousePressed(sheet, canvas, event);
            }
        } else {
            super.mousePressed(sheet, canvas, event);
        }
    }

    public void keyPressed(ISheet sheet, IView canvas, KeyEvent event) {
        super.keyPressed(sheet,canvas,event);

        if (inlineEditor != null) {
            if (KeyEvent.VK_ENTER == event.getKeyCode()) {
                // The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+Enter does not commit.
                // Plain Enter does nothing here.
                if (InputEvent.CTRL_MASK == event.getModifiers()) {
                    inlineEditor.commit();
                    inlineEditor.hideInlineEditor();
                }
            } else if (KeyEvent.VK_ESCAPE == event.getKeyCode()) {
                // Escape hides the editor without calling commit. The field keeps its reference
                // until focusLost.
                inlineEditor.hideInlineEditor();
            }
        }
    }

    protected void processDrag(AbstractComponentObject object, IComponentBorder componentBorder, MouseEvent event) {
        super.processDrag(object,componentBorder,event);

        // Keeps the floating editor aligned with the object while the object is dragged.
        if (inlineEditor != null)
            inlineEditor.updateEditorPosition();
    }

    public void focusLost(ISheet sheet, IViewCanvas canvas, ICanvasObject object) {
        super.focusLost(sheet,canvas,object);

        // Order matters: commit first so the typed text is stored, then hide, then clear the field
        // so later key events ignore the closed editor.
        if (inlineEditor != null) {
            inlineEditor.commit();
            inlineEditor.hideInlineEditor();
            inlineEditor = null;
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent event) {
        // The description is read instead of the URL, because javascript: and relative links have
        // no parsable URL.
        String urlStr = event.getDescription();
        log.info("urlStr:"+urlStr);
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (urlStr.startsWith(JAVASCRIPT_PROTOCOL)) {
                log.info("javascript got:"+urlStr);
                // Everything after the "javascript:" prefix is run in the active sheet's scripting
                // context, with this object passed in. Any error is shown and logged, not
                // propagated.
                String script = urlStr.substring(JAVASCRIPT_PROTOCOL.length());
                ScriptingContext scriptingContext = activeSheet.getScriptingContext();
                try {
                    scriptingContext.execute(script,object);
                } catch (Throwable t) {
                    ViewHelpers.showScriptError("", t);
                    log.error("Error in script", t);
                }
            } else if (urlStr.startsWith("www.")) {
                try {
                    activeSheet.getWorkbook().getApplication().openURL(new URL("http://" + urlStr));
                } catch (MalformedURLException ex) {
                    log.error("Incorrect url", ex);
                }
            } else if (event.getURL() != null) {
                activeSheet.getWorkbook().getApplication().openURL(event.getURL());
            } else {
                // A remaining relative link is resolved against the workbook's source URL. If
                // there is no source or it has no URL, nothing opens and nothing is logged.
                IResource source = activeSheet.getWorkbook().getSource();
                if (source != null) {
                    URL bookSource = source.toURL();
                    if (bookSource != null) {
                        try {
                            URL newUrl = new URL(bookSource, urlStr);
                            activeSheet.getWorkbook().getApplication().openURL(newUrl);
                        } catch (MalformedURLException ex) {
                            log.error("Incorrect url", ex);
                        }
                    }
                }

            }
            // After activation the cursor stays the rollover cursor, since the pointer is still
            // over the link.
            setDefaultCursor("ROLLOVER_CURSOR");
        } else if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            setDefaultCursor("ROLLOVER_CURSOR");
        } else if (event.getEventType() == HyperlinkEvent.EventType.EXITED) {
            setDefaultCursor("DEFAULT_CURSOR");
        }
    }
}
