/*
 * Lets a text input component be edited in place. A single left click inside the component's inner
 * area consumes the event and opens a simple inline editor. This controller is passed in as the
 * editor's callback. The edited text comes back through setText, which stores it as an undoable
 * "text" property change on the sheet's undo manager. While the pointer is over the component, the
 * default cursor is replaced with a text cursor.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.components.editors.simpleeditor.IEditorCallback;
import rus.sketchpad.gui.components.editors.simpleeditor.SimpleInlineEditor;
import rus.sketchpad.helpers.undo.ITransaction;
import rus.sketchpad.helpers.undo.SetPropertyCommand;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.AbstractComponentObject;
import rus.sketchpad.model.impl.decorative.components.IComponentBorder;
import rus.sketchpad.model.impl.decorative.components.TextObjectFactory;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.styles.ComponentStyle;

public class TextInputFieldObjectController extends ComponentObjectController implements IEditorCallback {
    private boolean editing = false;

    public TextInputFieldObjectController(TextObjectFactory objectFactory, ICanvasObject object) {
        super(objectFactory, (AbstractComponentObject)object);
    }

    public void mouseClicked(ISheet sheet, IViewCanvas canvas, MouseEvent event) {
        // The base handling runs first, so selection and other superclass behaviour still happen
        // before editing is considered.
        super.mouseClicked(sheet,canvas,event);

        IComponentBorder componentBorder = getComponentBorder();
        Point p = event.getPoint();

        // Double clicks and other buttons do not open the editor here; they get only the
        // superclass handling.
        if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1) {
            if (componentBorder.isInner(p)) {
                // Consumed before the editor opens, so later handlers do not treat this click as a
                // canvas click.
                event.consume();
                SimpleInlineEditor.doEdit(componentBorder, (ComponentStyle) object.getStyle(), getComponentObject().getText(), false, true, canvas, this);
            }
        }
    }

    /**
     * The default cursor for this object is the text cursor, which shows that clicking inside
     * starts typing.
     */
    protected void switchCursorToDefault() {
        activeCanvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }

    /**
     * Called by the inline editor. It uses activeSheet, which must already be set by the time the
     * editor calls back.
     */
    public void setText(String newText) {
        ITransaction tx = activeSheet.getUndoManager().startTransaction(false);
        tx.doCommand(
                new SetPropertyCommand(object, "text", newText)
        );
        // Committing records the change under a localized description that names the object, for
        // the undo list.
        tx.commit(SketchpadResources.formatMessage("undo.settext.single", object));
    }
}
