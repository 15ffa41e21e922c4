package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.impl.decorative.components.ButtonComponent;
import rus.sketchpad.model.impl.decorative.components.ButtonObject;
import rus.sketchpad.model.impl.decorative.components.ComponentBorder;
import rus.sketchpad.view.ViewCanvas;

/**
 * Handles mouse events for button objects.
 */
public class ButtonComponentController extends ComponentResizeController 
                         implements ActionListener, ChangeListener
{

    //=========================  Instance Variables  =============================================

    /**
     * <code>true</code> once the listeners have been attached to the button
     * embedded in the underlying object.
     */
    private boolean listenersAttached = false;

    //=============================  Constructor  ================================================

    /**
     * Constructor providing a component and control for modelled object.
     *
     * @param component a button component 
     * @param buttonObject a button object.
     */
    public ButtonComponentController(ButtonComponent component,
                                     ButtonObject buttonObject)
    {
        super(component, buttonObject);

        // Drags that start inside the button are not forwarded to it.
        autoSelect = true;
    }

    /**
     * A button action is passed on as an action of the modelled object's event target.
     */
    public void actionPerformed(ActionEvent e) {
        ((ButtonObject)object).getEventTarget().fireAction();
    }

    /**
     * Each model change, such as pressed or rollover, invalidates the object so it repaints in its
     * new state.
     */
    public void stateChanged(ChangeEvent e) {
        ButtonObject button = (ButtonObject)object;
        
        // Invalidate the button in order to repaint it.
        button.invalidate();
    }

    @Override
    public void handleMouseUp(ISheet sheet, ViewCanvas canvas, MouseEvent e,
                                    boolean wasSelected)
    {
        super.handleMouseUp(sheet, canvas, e, wasSelected);

        ComponentBorder border = getComponentBorder();
        // Only single left clicks inside the content are consumed; double clicks and edge clicks
        // still reach other handlers.
        if (SwingUtilities.isLeftMouseButton(e)
                && 1 == e.getClickCount()
                && border.isInsideContent(e.getPoint())) {

            // Single left clicks on the button content are consumed here.
            e.consume();
        }
    }

    @Override
    protected void dispatchEvent(MouseEvent e) {
        // Listeners are added lazily the first time an event reaches the button, and only once, so
        // no action fires twice.
        if (!listenersAttached) {
            ButtonObject button = (ButtonObject) object;
            AbstractButton jbutton = button.getButton();

            // Listen to the button's model as it changes state.
            jbutton.getModel().addChangeListener(this);

            // And listen to the button's action event.
            jbutton.addActionListener(this);

            listenersAttached = true;
        }

        super.dispatchEvent(e);
    }

    /**
     * Clears the rollover, armed and pressed state of the button when focus is lost.
     *
     * @param sheet the parent view-model sheet.
     * @param ctx   the view canvas in focus.
     * @param object the current controlled object.
     */
    @Override
    public void onFocusLost(ISheet sheet, ViewCanvas ctx, ICanvasObject object) {

        AbstractButton btn = ((ButtonObject)this.object).getButton();

        // Disable the button while its model state is cleared, then restore its enabled flag.
        ButtonModel model = btn.getModel();
        boolean isEnabled = btn.isEnabled();
        // The model state is cleared while the button is disabled, and the enabled flag is
        // restored afterwards, so clearing pressed while armed does not fire an action.
        btn.setEnabled(false);
        model.setRollover(false);
        model.setArmed(false);
        model.setPressed(false);
        btn.setEnabled(isEnabled);

        super.onFocusLost(sheet, ctx, object);
    }

    /**
     * Returns <code>true</code> only if the given point can be used
     * to trigger a button rollover.
     */
    @Override
    public boolean isRolloverAllowed(ISheet sheet, ViewCanvas ctx, final Point point) {
        // Rollover and click are allowed only on the resize edge, not on the button content.
        return getComponentBorder().isOnResizeEdge(point);
    }

    /**
     * Returns <code>true</code> only if a click at the given point can be
     * processed by the underlying button.
     */
    @Override
    @SuppressWarnings({"UnusedParameters"})
    public boolean isClickAllowed(ISheet sheet, ViewCanvas ctx, final Point point) {
        return getComponentBorder().isOnResizeEdge(point);
    }

    @Override
    public String getDefaultCursor() {
        // The rollover cursor replaces the selection cursor as the default for buttons.
        return "ROLLOVER_CURSOR";
    }
}
