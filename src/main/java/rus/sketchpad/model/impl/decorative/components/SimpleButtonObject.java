/*
 * A button component whose "action" event runs a script held by a SimpleEventListener.
 * Constructors that build a fresh button create that listener with the resource-configured default
 * script and register it on the event target. Constructors that read from storage instead pick up
 * the listener already restored on the target. getScript and setScript forward to the listener, so
 * the script lives only there.
 */
package rus.sketchpad.model.impl.decorative.components;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.common.SimpleEventListener;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;
import rus.sketchpad.view.styles.ComponentStyle;

public class SimpleButtonObject extends ButtonObject {
    private static final Log LOG = LogFactory.getLog(SimpleButtonObject.class);
    /**
     * This is the same object the event target holds for "action", so edits made through setScript
     * reach what the event runs.
     */
    protected final SimpleEventListener actionListener;
    /**
     * Loaded once per class from the sketchpad resources and used as the starting script of every
     * freshly built button.
     */
    private static final String DEFAULT_SCRIPT = SketchpadResources.getString("default-script");

    public SimpleButtonObject(ButtonObjectFactory factory, ScriptingContext scriptingContext, String uid, Vector2D location, ComponentStyle style, IModelRestriction restrictions) {
        super(factory, "simple-button", "Button", uid, location, style, restrictions);
        actionListener = new SimpleEventListener(scriptingContext, DEFAULT_SCRIPT);
        getEventTarget().addEventListener("action", actionListener, false, true);
    }

    /**
     * Lets subclasses use their own type uid and display name while keeping the same listener
     * wiring.
     */
    protected SimpleButtonObject(ButtonObjectFactory factory, String typeUid, String name, ScriptingContext scriptingContext, String uid, Vector2D location, ComponentStyle style, IModelRestriction restrictions) {
        super(factory, typeUid, name, uid, location, style, restrictions);
        actionListener = new SimpleEventListener(scriptingContext, DEFAULT_SCRIPT);
        getEventTarget().addEventListener("action", actionListener, false, true);
    }

    public SimpleButtonObject(ButtonObjectFactory factory, StorageReadNode node) throws StorageException {
        super(factory, "simple-button", "Button", node);
        // Relies on the stored node having restored at least one "action" listener, the first of
        // which is a SimpleEventListener. An empty array or another listener type makes
        // construction fail.
        actionListener = (SimpleEventListener) getEventTarget().getListeners("action")[0];
    }

    protected SimpleButtonObject(ButtonObjectFactory factory, String typeUid, String name, StorageReadNode node) throws StorageException {
        super(factory, typeUid, name, node);
        actionListener = (SimpleEventListener) getEventTarget().getListeners("action")[0];
    }

    public String getScript() {
        return actionListener.getScript();
    }

    public void setScript(String source) {
        actionListener.setScript(source);
        invalidate();
    }
}
