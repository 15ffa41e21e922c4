/*
 * Base controller for a panel rendered by SwiXML. It takes the panel's engine and bean model from
 * client properties when it is created. Every other accessor works through the enclosing
 * PropertiesEditorDialogMulti found from the panel. getCanvasObject and getRootFrame both unwrap
 * the dialog's target value, and getObjectResolver returns that same target.
 */
package rus.sketchpad.gui.components;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.swixml.SwingEngine;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.dialogs.PropertiesEditorDialogMulti;
import rus.sketchpad.helpers.binding.IBeanModel;
import rus.sketchpad.helpers.binding.IObjectResolver;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.view.IViewCanvas;

/**
 * AbstractPanelController.java
 */
public class AbstractPanelController {
    private final static Log log = LogFactory.getLog(AbstractPanelController.class);

    protected final JComponent panel;
    public final SwingEngine engine;
    protected final IBeanModel model;

    public AbstractPanelController(JComponent panel) {
        this.panel = panel;
        // Both client properties must be set on the panel before the controller is created;
        // otherwise the final fields stay null.
        engine = (SwingEngine) panel.getClientProperty("swing-engine");
        model = (IBeanModel) panel.getClientProperty("bean-model");
    }

    public void setVisible(String id, boolean value) {
        // The id must name a component of this panel's engine; an unknown id gives no component
        // and the call fails.
        engine.find(id).setVisible(value);
    }

    public void setEnabled(String id, boolean flag) {
        engine.find(id).setEnabled(flag);
    }

    public ISheet getSheet() {
        PropertiesEditorDialogMulti dialog = getDialog();
        return dialog.getSheet();
    }

    public IFrame getRootFrame() {
        // The root is looked up from the dialog's target object, so this works only once the panel
        // is inside the dialog.
        return ModelHelpers.getRoot(getCanvasObject());
    }

    public IViewCanvas getViewCanvas() {
        PropertiesEditorDialogMulti dialog = getDialog();
        return dialog.getViewCanvas();
    }


    public IObjectResolver getObjectResolver() {
        PropertiesEditorDialogMulti dialog = getDialog();
        return dialog.getTarget();
    }

    /**
     * The dialog is found by walking up the component tree, so it is null until the panel is added
     * to a PropertiesEditorDialogMulti; every getter below depends on that.
     */
    public PropertiesEditorDialogMulti getDialog() {
        return (PropertiesEditorDialogMulti) SwingUtilities.getAncestorOfClass(PropertiesEditorDialogMulti.class, panel);
    }

    public ICanvasObject getCanvasObject() {
        PropertiesEditorDialogMulti dialog = getDialog();
        // The target's value is cast directly, so it must be an ICanvasObject or a
        // ClassCastException follows.
        return (ICanvasObject) dialog.getTarget().getValue();
    }

    public IBeanModel getRootModel() {
        PropertiesEditorDialogMulti dialog = getDialog();
        return dialog.getBeanModel();
    }


}
