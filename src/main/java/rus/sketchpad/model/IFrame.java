package rus.sketchpad.model;

import java.util.List;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.ComponentPositioner;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.SpaceListener;

/**
 * A container of canvas objects with its own space: the sheet's root frame or a frame object.
 */
public interface IFrame {

	public ISheet getSheet();

	/** the frame holding this one, null for the root frame */
	public IFrame getOwner();

	public ISpace getSpace();

	public List<ICanvasObject> getObjects();

	public List getFrames();

	/**
	 * Both throw the unchecked HierarchyException when the object's place in the hierarchy forbids
	 * the change.
	 */
	public void addObject(ICanvasObject object) throws HierarchyException;

	public void removeObject(ICanvasObject object) throws HierarchyException;

	/**
	 * recursive also searches the nested frames.
	 */
	public boolean contains(ICanvasObject object, boolean recursive);

	public boolean isUidOccuped(String uid);

	public ICanvasObject getObjectByUid(String uid);

	public SnapType getSnapType();

	public ScriptingContext getScriptingContext();

	public ComponentPositioner getPositioner();

	public void addFrameListener(IFrameListener listener);

	public void removeFrameListener(IFrameListener listener);

	public void addSpaceListener(SpaceListener listener);

	public void removeSpaceListener(SpaceListener listener);
}
