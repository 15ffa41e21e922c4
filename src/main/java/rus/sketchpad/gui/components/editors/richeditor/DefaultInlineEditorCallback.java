/*
 * Writes an inline editor's result back to the model and relays its input events. A submitted
 * RichText is stored as a named property of the edited canvas object inside a transaction. Key
 * events go to that object's controller, and a mouse press ends editing with a submit.
 */
package rus.sketchpad.gui.components.editors.richeditor;

import app.undo.Transaction2;
import app.undo.TransactionManager;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import richtext.RichText;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.ViewCanvas;

public class DefaultInlineEditorCallback implements InlineEditorCallback {
    protected final TransactionManager transactionManager;
    protected final ICanvasObject target;
    protected final ISheet sheet;
    protected final ViewCanvas canvas;
    protected final String propertyName;
    protected final String i18n;
    protected final boolean autoDetectHTML;

    public DefaultInlineEditorCallback(TransactionManager transactionManager, ICanvasObject target, ISheet sheet, ViewCanvas canvas, String propertyName, String i18n, boolean autoDetectHTML) {
        this.transactionManager=transactionManager;
        this.target=target;
        this.sheet=sheet;
        this.canvas=canvas;
        this.propertyName=propertyName;
        this.i18n=i18n;
        this.autoDetectHTML = autoDetectHTML;
    }

    public void editorCreated(JComponent editor) {
    }

    /**
     * The value is cast to RichText, so any other type throws ClassCastException. The property
     * change is committed as one transaction, labelled with the i18n message formatted for the
     * target.
     */
    public void submitted(Object value) {
        Transaction2 transaction=transactionManager.startTransaction(false);

        final RichText data=(RichText)value;
        ModelHelpers.setProperty(transaction, target, propertyName, data);
        transaction.commit(ResourceHelper.formatMessage(i18n, target));
    }

    public void resetted() {
    }

    /**
     * Pressed, released and typed keys reach the controller with false as the last argument, and
     * other key IDs are dropped. The result is always IGNORE, so keys never end editing by
     * themselves.
     */
    public InlineEditorCallback.Result dispatchEvent(KeyEvent keyEvent) {
        // key events are passed on to the controller of the edited object
        SheetController controller=target.getController();
        if(keyEvent.getID()==KeyEvent.KEY_PRESSED) {
            controller.keyPressed(sheet, canvas, keyEvent, false);
        } else if(keyEvent.getID()==KeyEvent.KEY_RELEASED) {
            controller.keyReleased(sheet, canvas, keyEvent, false);
        } else if(keyEvent.getID()==KeyEvent.KEY_TYPED) {
            controller.keyTyped(sheet, canvas, keyEvent, false);
        }
        return Result.IGNORE;
    }

    /**
     * Only a press submits; releases, clicks, moves and drags return IGNORE.
     */
    public InlineEditorCallback.Result dispatchEvent(MouseEvent e) {
        if(e.getID()==MouseEvent.MOUSE_PRESSED) {
            return InlineEditorCallback.Result.SUBMIT;
        } else {
            return Result.IGNORE;
        }
    }
}
