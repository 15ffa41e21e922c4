/*
 * Runs a stored script when an event is handled, choosing which scripting context evaluates it. It
 * uses the current target's own context if there is one, then the context of a forwarding target's
 * real target, and otherwise this listener's context with the target passed in. Script errors are
 * reported rather than thrown. Only the script is saved; the storage constructor reads the context
 * from the node's "scripting-context" object attribute.
 */
package sketchpad.elements;

import event.Event;
import event.EventListener;
import event.EventTarget;
import event.EventTargetHolder;
import event.ForwardingEventTarget;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.ErrorReporter;

public class SimpleEventListener implements EventListener, Storable
{
    private final ScriptingContext context;
    /**
     * Starts as the empty JS script, but both constructors overwrite it.
     */
    private ScriptSource script = ScriptSource.EMPTY_JS;

    public SimpleEventListener(ScriptingContext context, ScriptSource script)
    {
        this.context = context;
        this.script = script;
    }

    public SimpleEventListener(StorageReadNode node) throws StorageException
    {
        context = (ScriptingContext) node.getObjectAttribute("scripting-context");
        script = ScriptSource.load(node.getChild("script"));
    }

    public ScriptSource getScript()
    {
        return script;
    }

    public void setScript(ScriptSource script)
    {
        this.script = script;
    }

    public void handleEvent(Event evt)
    {
        try
        {
            // Uses the current target, the one whose listeners are running.
            EventTarget target = evt.getCurrentTarget();

            if (target instanceof HasScriptingContext)
            {
                ((HasScriptingContext) target).getScriptingContext().evaluate(script);
                return;
            }

            // A forwarding target whose real target has no context falls through to the listener's
            // own context.
            if (target instanceof ForwardingEventTarget)
            {
                EventTargetHolder holder = ((ForwardingEventTarget) target).getRealTarget();
                if (holder instanceof HasScriptingContext)
                {
                    ((HasScriptingContext) holder).getScriptingContext().evaluate(script);
                    return;
                }
            }
            // The fallback case: the listener's context evaluates the script against the target.
            context.evaluateIn(script, target);
        }
        catch (ScriptException ex)
        {
            // Only ScriptException is caught and reported; other runtime exceptions propagate to
            // the event dispatcher.
            ErrorReporter.report(ex);
        }
    }

    public String getTypeID()
    {
        return "simple-event-listener";
    }

    public void save(StorageWriteNode writeNode) throws StorageException
    {
        // The context is not written here; the storage constructor expects it as an object
        // attribute of the node.
        writeNode.createChild("script").put(script);
    }
}
