/*
 * Base for interactive FSM steps: it keeps the owning controller, a name and the resource ids of
 * the status text and cursor. start and end show and then clear the status and cursor, but only
 * when the owner runs in interactive mode. All key and mouse handlers do nothing, so subclasses
 * override only the events they need. The protected helpers forward to the owner, and owner is
 * null until setOwner is called, so setOwner must come before start, end or any helper.
 */
package rus.sketchpad.control.impl.fsm;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IViewManager;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.view.ViewCanvas;

public abstract class AbstractStep implements IInteractiveStep
    {
    /**
     * FsmEvent does not override equals, so transitions match only this exact shared instance.
     */
    public static final FsmEvent COMPLETED_EVENT = new FsmEvent("completed");

    private IStepOwner owner;
    private final String name;
    /**
     * titleId is a resource key resolved when the step starts; cursorId is handed to the canvas
     * unchanged.
     */
    private String titleId;
    private String cursorId;

    protected AbstractStep(String name, String titleId, String cursorId)
        {
        this.name = name;
        this.titleId = titleId;
        this.cursorId = cursorId;
        }

    public String getName()
        {
        return name;
        }

    public String getTitleId()
        {
        return titleId;
        }

    public void setTitleId(String titleId)
        {
        this.titleId = titleId;
        }

    public String getCursorId()
        {
        return cursorId;
        }

    public void setCursorId(String cursorId)
        {
        this.cursorId = cursorId;
        }

    public void setOwner(IStepOwner owner)
        {
        this.owner = owner;
        }

    public void start()
        {
        if (isInteractiveMode())
            {
            // display status message only in interactive mode
            if (titleId != null)
                {
                // The id goes through ResourceHelper, so titleId must name a resource key, not the
                // status text itself.
                getViewManager().showStatus(ResourceHelper.getString(titleId));
                }

            // set cursor only in interactive mode
            if (cursorId != null)
                {
                getViewCanvas().setCursor(cursorId);
                }
            }
        }

    protected boolean isInteractiveMode()
        {
        return owner.isInteractiveMode();
        }


    public void onTargetFrameChanged(IFrame newTarget)
        {
        // no-op
        }

    /**
     * A step that does not take objects ignores them; the steps that pick objects override this.
     */
    public void acceptPoint(ICanvasObject object)
        {
        // no-op
        }


    /**
     * Mirrors start: only the status or cursor that start would have set is cleared, so changing
     * an id between start and end changes what gets reset.
     */
    public void end()
        {
        if (isInteractiveMode())
            {
            if (titleId != null)
                getViewManager().showStatus("");

            if (cursorId != null)
                getViewCanvas().setCursor("DEFAULT_CURSOR");
            }
        }

    public void mouseClicked(MouseEvent e)
        {
        // no-op
        }

    public void mousePressed(MouseEvent e)
        {
        // no-op
        }

    public void mouseReleased(MouseEvent e)
        {
        // no-op
        }

    public void mouseEntered(MouseEvent e)
        {
        // no-op
        }

    public void mouseExited(MouseEvent e)
        {
        // no-op
        }

    public void mouseDragged(MouseEvent e)
        {
        // no-op
        }

    public void mouseMoved(MouseEvent e)
        {
        // no-op
        }

    public void keyTyped(KeyEvent e)
        {
        // no-op
        }

    public void keyPressed(KeyEvent e)
        {
        // no-op
        }

    public void keyReleased(KeyEvent e)
        {
        // no-op
        }

    public void mouseWheelMoved(MouseWheelEvent e)
        {
        // no-op
        }

    protected final ViewCanvas getViewCanvas()
        {
        return owner.getViewCanvas();
        }

    protected final ISheet getSheet()
        {
        return owner.getSheet();
        }

    protected final IApplicationGlobal getApplication()
        {
        return owner.getApplication();
        }

    protected final IViewManager getViewManager()
        {
        // Reached through the application rather than directly through the owner.
        return getApplication().getViewManager();
        }

    protected final IFrame getTargetFrame()
        {
        return owner.getTargetFrame();
        }

    public final IStepOwner getController()
        {
        return owner;
        }

    protected final void pushArgument(Object object)
        {
        owner.pushArgument(object);
        }

    protected final void postEvent(FsmEvent event)
        {
        owner.postEvent(event);
        }

    @Override
    public String toString()
        {
        // StateMachine error messages concatenate steps into strings, so they show this name.
        return name;
        }
    }
