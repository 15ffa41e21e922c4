/*
 * Runs a stored script in a scripting context whenever an event arrives; the event itself is not
 * handed to the script. Only the script text is saved, and on load the context is taken from the
 * storage context variable "scripting-context".
 */
package rus.sketchpad.model.impl.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.events.IEvent;
import rus.sketchpad.helpers.scripting.events.IEventListener;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.ViewHelpers;

public class SimpleEventListener implements IEventListener, Storable {

	private static final Log LOG = LogFactory.getLog(SimpleEventListener.class);

	private final ScriptingContext context;
	private String script = "";

	public SimpleEventListener(ScriptingContext context, String script) {
		this.context = context;
		this.script = script;
	}

	public SimpleEventListener(StorageReadNode lnode) throws StorageException {
		this.context = (ScriptingContext) lnode
				.getContextVariable("scripting-context");
		this.script = lnode.subNode("script").getString();
	}

	public String getScript() {
		return this.script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void handleEvent(IEvent event) {
		try {
			// Script errors are shown to the user and logged but not rethrown, so handleEvent
			// returns normally.
			context.execute(script);
		} catch (ScriptException e) {
			ViewHelpers.showScriptError("", e);
			LOG.error("Error executing handler", e);
		}

	}

	/**
	 * Must equal the id this type is registered under in CommonObjectFactory so that load can
	 * rebuild it.
	 */
	public String getTypeID() {
		return CommonObjectFactory.SIMPLE_EVENT_LISTENER_TYPE_ID;
	}

	public void save(StorageWriteNode stn) {
		stn.subNode("script").put(script);
	}

}
