/*
 * A canvas button whose "action" events run a script held by a SimpleEventListener, and which
 * keeps a USED_BY link in its dependency tracker to each other sheet object whose uid that script
 * refers to. New buttons register a listener with the shared default script; buttons read from
 * storage reuse the first "action" listener the superclass restored. Links are added on attach and
 * removed on detach. setScript removes the links for the old script before the swap and adds them
 * for the new one, so while attached the tracker follows the current script. A script that cannot
 * be parsed is logged as a warning instead of failing the call.
 */
package rus.sketchpad.model.impl.decorative.components;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sketchpad.elements.SimpleEventListener;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.scripting.CantTransformSource;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.ComponentStyle;

@TypeDescription(description = "/rus/sketchpad/model/impl/decorative/components/SimpleButtonObject.xml")
public class SimpleButton extends ButtonObject {
	private static final Log log = LogFactory.getLog(SimpleButton.class);

	/**
	 * Read once, when the class loads, from the "default-script" resource string and shared by
	 * every button built with the creating constructors.
	 */
	private static final ScriptSource defaultScript = ScriptSource.ofScript(ResourceHelper.getString("default-script"));
	/**
	 * Holds the button's only script: getScript and setScript read and write it, and the
	 * dependency methods scan its ids.
	 */
	protected final SimpleEventListener scriptListener;

	public SimpleButton(ButtonComponent factory, ScriptingContext scriptingContext,
	                    String uid, Vector2D start, ComponentStyle componentStyle, CanvasView view) {
		super(factory, "simple-button", "Button", uid, start, componentStyle, view);

		scriptListener = new SimpleEventListener(scriptingContext, defaultScript);
		// Registering under "action" is what lets the storage constructors find this listener
		// again at index 0.
		getEventTarget().addListener("action", scriptListener, false, true);
	}

	protected SimpleButton(ButtonComponent factory, String type, String name, ScriptingContext scriptingContext,
	                       String uid, Vector2D start, ComponentStyle componentStyle, CanvasView view) {
		super(factory, type, name, uid, start, componentStyle, view);

		scriptListener = new SimpleEventListener(scriptingContext, defaultScript);
		getEventTarget().addListener("action", scriptListener, false, true);
	}

	public SimpleButton(ButtonComponent factory, StorageReadNode node) throws StorageException {
		super(factory, "simple-button", "Button", node);

		// The stored node must have restored at least one "action" listener, with a
		// SimpleEventListener first: an empty array throws ArrayIndexOutOfBoundsException and any
		// other listener type throws ClassCastException.
		scriptListener = (SimpleEventListener) getEventTarget().getListeners("action")[0];
	}

	protected SimpleButton(ButtonComponent factory, String type, String name, StorageReadNode node) throws StorageException {
		super(factory, type, name, node);

		scriptListener = (SimpleEventListener) getEventTarget().getListeners("action")[0];
	}

	public ScriptSource getScript() {
		return scriptListener.getScript();
	}

	public void setScript(ScriptSource script) {
		// Ensure what dependencies are correct *before* setting new script
		if (attached) {
			unlinkDependencies(getOwner());
		}

		scriptListener.setScript(script);

		// Ensure what dependencies are correct *after* setting new script
		if (attached) {
			linkDependencies(getOwner());
		}

		// Runs on every call, attached or not, so the button is recalculated with the new script.
		invalidate();
	}

	public void setJavaScript(String script) {
		setScript(ScriptSource.ofScript(script));
	}

	@Override
	public void attach(IFrame owner) {
		// Only an unattached button links, so calling attach twice adds no second round of links;
		// the owner is passed in because linking happens before super.attach runs.
		if (!attached) {
			linkDependencies(owner);
		}

		super.attach(owner);
	}

	@Override
	public void detach() {
		// Unlinks while still attached and before super.detach, because unlinking reads the sheet
		// through getOwner().
		if (attached) {
			unlinkDependencies(getOwner());
		}

		super.detach();
	}

	/**
	 * Looks up each uid the script uses on the owner's sheet, skipping uids with no object and the
	 * button itself. For example, ids {"a", "b", own uid} with only "a" on the sheet add one link,
	 * to a's tracker, and only if it is not there already.
	 */
	private void linkDependencies(IFrame owner) {
		ISheet sheet = owner.getSheet();

		DependencyTracker dt = getDependencyTracker();

		try {
			// getIds is cast unchecked to a set of uid strings.
			for (String ref : (Set<String>) scriptListener.getScript().getIds()) {
				ICanvasObject used = sheet.getObjectByUid(ref);
				if ((used != null) && (used != this)) {
					DependencyTracker dt2 = used.getDependencyTracker();
					if (!dt.containsDependency(DependencyType.USED_BY, dt2)) {
						dt.addDependency(DependencyType.USED_BY, dt2);
					}
				}
			}
		} catch (CantTransformSource e) {
			log.warn("Error in parse script", e);
		}
	}

	private void unlinkDependencies(IFrame owner) {
		ISheet sheet = owner.getSheet();
		DependencyTracker dt = getDependencyTracker();
		try {
			for (String ref : (Set<String>) scriptListener.getScript().getIds()) {
				ICanvasObject used = sheet.getObjectByUid(ref);
				if ((used != null) && (used != this)) {
					DependencyTracker dt2 = used.getDependencyTracker();
					// Removes without a containment check, so a uid that was never linked passes
					// straight to removeDependency.
					dt.removeDependency(DependencyType.USED_BY, dt2);
				}
			}
		} catch (CantTransformSource e) {
			log.warn("Error in parse script", e);
		}
	}
}
