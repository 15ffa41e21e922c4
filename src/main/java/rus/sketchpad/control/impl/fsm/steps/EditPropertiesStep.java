/*
 * Shows the properties dialog for one object and completes with a Boolean that tells whether the
 * edit was accepted. The dialog opens only in interactive editor mode and only when the object is
 * editable on the sheet. Otherwise the step completes at once, as if OK had been pressed.
 * setObject must be called before start, which reads the object.
 */
package rus.sketchpad.control.impl.fsm.steps;

import java.util.Map;

import rus.sketchpad.control.PropertiesDialogs;
import rus.sketchpad.control.impl.fsm.AbstractStep;
import rus.sketchpad.global.UserRestrictions;
import rus.sketchpad.gui.dialogs.AbstractCallbackDialog;
import rus.sketchpad.gui.dialogs.DialogCloseListener;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

/**
 * Редактор свойств заданного объекта.
 */
public class EditPropertiesStep extends AbstractStep {
    private ICanvasObject object;
    private Map params;

    public EditPropertiesStep(final String ID, final String name, final String toolTip) {
        super(ID, name, toolTip);
    }

    public ICanvasObject getObject() {
        return object;
    }

    public void setObject(final ICanvasObject object) {
        this.object = object;
    }

    public void acceptPoint(final ICanvasObject target) {
        // do nothing
    }

    /**
     * Устанавливает набор дополнительных параметров.
     *
     * @param params  параметры
     */
    public void setParams(final Map params) {
        this.params = params;
    }

    public void start() {
        super.start();

        // for non-interactive mode, just complete as of step creation
        final UserRestrictions settings = getApplication().getModeSettings();
        final boolean canEdit = ModelHelpers.isEditable(object, getSheet());
        // All three conditions must hold. If any of them fails, the else branch pushes TRUE, so
        // the receiver always finds one Boolean argument before COMPLETED_EVENT.
        if (isInteractiveMode() && settings.isEditorMode() && canEdit) {
            PropertiesDialogs.show(getSheet(), getViewCanvas(), getController().getTransaction(), object, new DialogCloseListener() {
                public void closed(AbstractCallbackDialog dialog) {
                    // The dialog handed back by PropertiesDialogs is cast to
                    // PropertiesEditorDialogMulti; a dialog of any other type would fail here.
                    final boolean ok = ((PropertiesEditorDialogMulti) dialog).isOKPressed();
                    // The result is pushed before the event is posted, in the same order as the
                    // non-interactive branch.
                    pushArgument(ok ? Boolean.TRUE : Boolean.FALSE);
                    postEvent(COMPLETED_EVENT);
                    // The dialog closes outside any input event, so the queue is run here, as the text
                    // editor's callbacks do.
                    getController().processQueuedEvents();
                }
            });
        }
        else {
            pushArgument(Boolean.TRUE);
            postEvent(COMPLETED_EVENT);
        }
    }
}
