/*
 * Declares what a dialog's bean binding gets from its host: a BeanModel for a bean, rebinding to a
 * new BeanTarget, the transaction, sheet, view canvas and dialog, a raw parameter map, the commit
 * trigger and OK action, and capture or release of an EditorListener's input under a Filter.
 */
package rus.sketchpad.gui.dialogs;

import com.jgoodies.binding.value.Trigger;

import app.undo.Transaction2;

import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;

import filter.Filter;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.gui.components.expression.EditorListener;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.BeanTarget;
import rus.sketchpad.view.ViewCanvas;

public interface BindingDialogContext {

    BeanModel createBeanModel(Object bean);

    void rebind(BeanTarget target);

    Transaction2 getTransaction();

    ISheet getSheet();

    ViewCanvas getViewCanvas();

    BeanTarget getTarget();

    BeanModel getBeanModel();

    Trigger getCommitTrigger();

    Action getOKAction();

    /**
     * @return false if can't change OKAction
     */
    boolean canRedefineOKAction();

    void setOKAction(Action okAction);

    void captureGathererInput(EditorListener gatherer, Filter filter);

    void releaseGathererCapture(EditorListener gatherer);

    JDialog getDialog();

    Map getParams();

}
