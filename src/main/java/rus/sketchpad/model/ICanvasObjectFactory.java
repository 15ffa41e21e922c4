/*
 * Per-type factory of canvas objects that supplies uids, controllers, renderers and metadata.
 * ScriptWrapFactory asks isCustomizeScriptableWrapper of an object's non-null factory before it
 * calls createScriptableWrapper.
 */
package rus.sketchpad.model;

import org.mozilla.javascript.Scriptable;

import rus.sketchpad.control.SheetController;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.view.ObjectRenderer;

/**
 * Creates canvas objects of one type, their controllers, renderers and script wrappers.
 */
public interface ICanvasObjectFactory {

	public String getFactoryID();

	public String createNextObjectUid(IUIDChecker checker);

	public SheetController createController(ICanvasObject object);

	public ObjectRenderer getRenderer(ICanvasObject object);

	public IObjectMetadata getMetadata();

	public boolean isCustomizeScriptableWrapper(ICanvasObject object);

	/**
	 * proto receives the scope that ScriptWrapFactory was given for wrapping, not a separate
	 * prototype object.
	 */
	public Scriptable createScriptableWrapper(ICanvasObject object, Scriptable proto);
}
