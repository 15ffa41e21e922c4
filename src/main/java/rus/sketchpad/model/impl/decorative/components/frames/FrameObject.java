/*
 * Keeps a tree of canvas objects: each frame owns a nested coordinate space, a child scripting
 * context and its direct children, some of which may be frames themselves. Adding or removing a
 * child updates the objects list, objectSet, objectsByUid and, for frames, the frames list
 * together, and uids are checked against the whole tree starting from the root. The listener
 * fields pass events upward: child state changes and nested-frame events are fired again with this
 * frame as the source, and owner resizes and space moves mark this frame for recalculation.
 * Objects read from storage are only put into the list, and they are registered when the frame is
 * attached.
 */
package rus.sketchpad.model.impl.decorative.components.frames;

import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.global.IFrameListener;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.helpers.FrameListenersList;
import rus.sketchpad.helpers.SpaceListenersList;
import rus.sketchpad.helpers.Utils;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.HierarchyException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IFrameObject;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.IDependencyTracker;
import rus.sketchpad.model.dependencies.IDependencyTrackerUser;
import rus.sketchpad.model.dependencies.TopLevelDependencyTracker;
import rus.sketchpad.model.impl.AbstractCanvasObject;
import rus.sketchpad.model.impl.decorative.components.IComponentBorder;
import rus.sketchpad.model.impl.decorative.components.ISizeable;
import rus.sketchpad.model.impl.decorative.components.SimpleComponentBorder;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.view.IModelRestriction;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ISpaceListener;
import rus.sketchpad.view.NestedSpace;
import rus.sketchpad.view.styles.FrameStyle;

public class FrameObject extends AbstractCanvasObject implements IFrameObject {
	private static final Log log = LogFactory.getLog(FrameObject.class);

	private String title = "";
	/**
	 * Holds direct children in insertion order, and it is the list that save writes. Objects
	 * loaded from storage sit here before attach registers them.
	 */
	private final List objects = new ArrayList(50);
	private final List frames = new ArrayList();
	/**
	 * Marks a child as registered. A child that is in objects but not in this set was loaded and
	 * has not yet been registered by attach.
	 */
	final Set objectSet = new HashSet(50);
	@SuppressWarnings("unchecked")
	private final transient List objectsView = Collections.unmodifiableList(objects);
	@SuppressWarnings("unchecked")
	private final transient List framesView = Collections.unmodifiableList(frames);
	/**
	 * Maps uids to direct children only; uids that belong to nested frames are found by the
	 * recursion in getObjectByUid.
	 */
	final Map objectsByUid = new HashMap(70);

	private final NestedSpace nestedSpace;
	private final ScriptingContext scriptingContext;
	/**
	 * Only the root frame's tracker is used for object dependencies, through
	 * getTopLevelDependencyTracker.
	 */
	private final TopLevelDependencyTracker topLevelTracker = new TopLevelDependencyTracker();

	private final transient IComponentBorder border = new SimpleComponentBorder();

	/**
	 * Stays null until recalculate first sets it.
	 */
	private transient Vector2D location;

	private final transient ISizeable sizeable = new SizeableFrame(this);

	/**
	 * Fires this frame's own events and also the events passed up from nested frames.
	 */
	final FrameListenersList frameListeners = new FrameListenersList(7);
	final SpaceListenersList spaceListeners = new SpaceListenersList(5);

	/**
	 * Added to each direct child on registration and removed on removal.
	 */
	private final IObjectStateListener stateListener = new IObjectStateListener() {
		// By this point objectUidChanging has checked the new uid across the whole tree. This step
		// re-checks it only against this frame's map, then moves the map entry.
		public void objectUidChanged(ICanvasObject object, String oldUid, String newUid) {
			if (objectSet.contains(object)) {
				if (objectsByUid.containsKey(newUid)) {
					throw new IllegalArgumentException("Can't update uid, such uid already exist:'" + newUid + "'");
				}
				if (objectsByUid.get(oldUid) != object) {
					throw new IllegalArgumentException("Can't update - objects is not the same");
				}

				objectsByUid.remove(oldUid);
				objectsByUid.put(newUid, object);
				frameListeners.fireObjectUidChanged(object, FrameObject.this, oldUid, newUid);
			} else {
				throw new IllegalArgumentException("Can't update uid of object, what is not contained in sheet:"
						+ object);
			}

		}

		// Veto stage: an unchanged uid always passes, and any uid already used anywhere under the
		// root is refused.
		public void objectUidChanging(ICanvasObject object, String oldUid, String newUid) throws PropertyVetoException {
			if (objectSet.contains(object)) {
				if (!newUid.equals(oldUid)) {
					if (isUidOccupedGlobal(newUid)) {
						throw new PropertyVetoException("Can't update uid, ('" + oldUid + "' -> '" + newUid + "') such uid already exist:'"
								+ newUid + "'", null);
					} else {
						ICanvasObject object1 = getObjectByUidGlobal(oldUid);
						if (object1 != object) {
							throw new IllegalArgumentException("Inconsistency - object " + object + " trying to change uid " + "('"
									+ oldUid + "' -> '" + newUid + "'), but '" + oldUid + "' is registred to " + object1);
						}
					}
				}
			} else {
				throw new IllegalArgumentException("Can't update uid of object, what is not contained in construction:" + object);
			}

		}

		public void hierarchyChanged(ICanvasObject object, ICanvasObject newParent, ICanvasObject oldParent) {
			frameListeners.fireObjectChanged(object, FrameObject.this);
		}

		public void hierarchyChanged(ICanvasObject object) {
			frameListeners.fireObjectChanged(object, FrameObject.this);
		}

		public void objectChanged(ICanvasObject object) {
			frameListeners.fireObjectChanged(object, FrameObject.this);
		}
	};

	/**
	 * Passes events from a nested frame upward with this frame as the source, so a grandparent's
	 * listeners receive the grandparent as the frame argument.
	 */
	private final IFrameListener childFrameListener = new IFrameListener() {

		public void objectAdded(ICanvasObject object, IFrameObject frame) {
			frameListeners.fireObjectAdded(object, FrameObject.this);
		}

		public void objectChanged(ICanvasObject object, IFrameObject frame) {
			frameListeners.fireObjectChanged(object, FrameObject.this);
		}

		public void objectRemoved(ICanvasObject object, IFrameObject frame) {
			frameListeners.fireObjectRemoved(object, FrameObject.this);
		}

		public void objectUidChanged(ICanvasObject object, IFrameObject frame, String oldUid, String newUid) {
			frameListeners.fireObjectUidChanged(object, FrameObject.this, oldUid, newUid);
		}
	};

	/**
	 * Only the owner's size change matters here, because location and border depend on the owner's
	 * space.
	 */
	private final IFrameListener ownerFrameListener = new IFrameListener() {

		public void objectAdded(ICanvasObject object, IFrameObject frame) {
		}

		public void objectChanged(ICanvasObject object, IFrameObject frame) {
		}

		public void objectRemoved(ICanvasObject object, IFrameObject frame) {
		}

		public void objectUidChanged(ICanvasObject object, IFrameObject frame, String oldUid, String newUid) {
		}

		public void frameSizeChanged(IFrameObject frame) {
			invalidate();
		}
	};

	/**
	 * A move changes only the screen position, so resyncing the border is enough. A resize or a
	 * transformation change invalidates the frame so that location is also recomputed.
	 */
	private final ISpaceListener spaceListener = new ISpaceListener() {

		public void spaceMoved() {
			syncBorder();
			spaceListeners.fireSpaceMoved();
		}

		public void spaceResized() {
			invalidate();
			spaceListeners.fireSpaceResized();
		}

		public void transformationChanged() {
			invalidate();
			spaceListeners.fireTransformationChanged();
		}
	};

	public FrameObject(FrameFactory factory, String uid, String title, Rectangle2D bounds, ISpace parentSpace, ScriptingContext parentContext,
			FrameStyle style, IModelRestriction restriction) {
		this(factory, "frame", "Frame", uid, title, bounds, parentSpace, parentContext, style, restriction);
	}

	protected FrameObject(FrameFactory factory, String containmentKey, String typeDisplayName, String uid, String title, Rectangle2D bounds,
			ISpace parentSpace, ScriptingContext parentContext, FrameStyle style, IModelRestriction restriction) {
		super(factory, containmentKey, typeDisplayName, uid, style, restriction);

		this.title = title;
		// The nested space takes its origin from the centre of the bounds; for bounds (0,0,100,50)
		// the origin is (50,25).
		nestedSpace = (NestedSpace) parentSpace.createChild(bounds, new Vector2D(bounds.getCenterX(), bounds.getCenterY()), 1);
		scriptingContext = parentContext.createChild();
		scriptingContext.setName("frame");
		scriptingContext.setScopeObject(this);
		scriptingContext.setScriptSource("");
	}

	public FrameObject(FrameFactory factory, StorageReadNode loadNode) throws StorageException {
		this(factory, "frame", "Frame", loadNode);
	}

	/**
	 * Loads title (with a localized default), nested space and children. The order matters: this
	 * frame's scripting context replaces the loader's context variable before the objects subnode
	 * is read, so nested frames loaded there take it as their parent context.
	 */
	protected FrameObject(FrameFactory factory, String containmentKey, String typeDisplayName, StorageReadNode loadNode) throws StorageException {
		super(factory, containmentKey, typeDisplayName, loadNode);
		title = loadNode.subNode("title").getString(SketchpadResources.getString("Frame"));

		nestedSpace = (NestedSpace) loadNode.subNode("space").getObject();

		ScriptingContext context = (ScriptingContext) loadNode.getContextVariable("scripting-context");
		scriptingContext = context.createChild();
		loadNode.putContextVariable("scripting-context", scriptingContext);

		scriptingContext.setName("frame");
		scriptingContext.setScopeObject(this);
		scriptingContext.setScriptSource("");

		// Children are only put into the list here; uid checks, listeners and attach happen in
		// attach.
		loadObjects((List) loadNode.subNode("objects").getObject());
	}

	public IComponentBorder getBorder() {
		validate();
		return border;
	}

	@SuppressWarnings("unchecked")
	public void attach(IFrame owner) {
		// Repeated attach calls do nothing until detach clears the attached state.
		if (!attached) {
			super.attach(owner);
			if (owner != null) {
				owner.addFrameListener(ownerFrameListener);

				nestedSpace.attach(owner.getSpace());
				nestedSpace.addChangeListener(spaceListener);
			}

			// objects restored from storage are registered only once the frame is attached
			for (ICanvasObject object : (List<ICanvasObject>) objects) {
				// An unregistered child goes through the same registration steps as addObject, but
				// without the glue-parent check. An already registered child is only re-attached.
				if (!objectSet.contains(object)) {
					if (isUidOccupedGlobal(object.getUid())) {
						throw new IllegalArgumentException("Can't add object with dublicate uid:'" + object.getUid() + "'");
					}
					if (object instanceof IFrameObject) {
						frames.add(object);
						((IFrameObject) object).addFrameListener(childFrameListener);
					}
					objectSet.add(object);
					objectsByUid.put(object.getUid(), object);

					object.addStateChangeListener(stateListener);
					object.attach(this);
					frameListeners.fireObjectAdded(object, this);

				} else {
					object.attach(this);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void detach() {
		// Nothing happens if the frame is already detached.
		if (attached) {
			super.detach();
			if (getOwner() != null) {
				getOwner().removeFrameListener(ownerFrameListener);

				nestedSpace.detach();
				// Children are detached but stay registered, so a later attach re-attaches them
				// without registering them again.
				nestedSpace.removeChangeListener(spaceListener);
			}
			for (ICanvasObject object : (List<ICanvasObject>) objects) {
				object.detach();
			}
		}
	}

	private TopLevelDependencyTracker getTopLevelDependencyTracker() {
		// The root must be a FrameObject, or the cast throws ClassCastException.
		return ((FrameObject) getRoot()).topLevelTracker;
	}

	public IDependencyTracker getDependencyTrackerForObject(IDependencyTrackerUser host) {
		return getTopLevelDependencyTracker().getDependencyTrackerFor(host);
	}

	public IDependencyTracker getDependencyTracker() {
		// A root frame has no owner to ask, so it uses its own tracker; a nested frame uses the
		// inherited lookup.
		if (null == getOwner()) {
			return topLevelTracker.getDependencyTrackerFor(this);
		} else {
			return super.getDependencyTracker();
		}
	}

	@SuppressWarnings("unchecked")
	public void dumpDependencies() {
		for (ICanvasObject object : (List<ICanvasObject>) objects) {
			object.getDependencyTracker().dumpDependencies();

		}
	}

	public ISpace getSpace() {
		validate();
		return nestedSpace;
	}

	public Vector2D getLocation() {
		validate();
		return location;
	}

	/**
	 * Moves the frame by the difference from the current location. Going from (10,90) to (15,80)
	 * shifts the bounds and the parent origin by (5,-10). validate runs first so that
	 * this.location is set.
	 */
	public void setLocation(Vector2D location) {
		validate();
		Rectangle2D parentFrame = getFrameBounds();
		double xShift = location.x - this.location.x;
		double yShift = location.y - this.location.y;
		Utils.translateRect(parentFrame, xShift, yShift);
		nestedSpace.setup(parentFrame, nestedSpace.getParentOrigin().translate(xShift, yShift));

		invalidate();
	}

	public void setFrameBounds(Rectangle2D bounds) {
		// The parent origin is kept, so only the bounds change.
		nestedSpace.setup(bounds, nestedSpace.getParentOrigin());
	}

	public Rectangle2D getFrameBounds() {
		// Returns a copy, so setLocation can translate it without touching the space's own
		// rectangle.
		return (Rectangle2D) nestedSpace.getParentFrame().clone();

	}

	public void setTitle(String title) {
		assert title != null : "Text can't be null!";
		if (!title.equals(this.title)) {
			this.title = title;
			invalidate();
		}
	}

	public String getTitle() {
		validate();
		return title;
	}

	protected void recalculate() {
		log.info("recalculate:" + this);
		super.recalculate();

		// Location is the corner at the minimum x and maximum y of the frame's bounds in parent
		// coordinates.
		Rectangle2D frame = nestedSpace.getParentFrame();
		location = new Vector2D(frame.getX(), frame.getMaxY());
		syncBorder();
	}

	final void syncBorder() {
		// The border corner comes from the nested space's own frame, converted to screen
		// coordinates, not from the parent-coordinate bounds used for location.
		Rectangle2D frame = nestedSpace.getFrame();
		Vector2D modPoint = new Vector2D(frame.getX(), frame.getMaxY());
		border.invalidate();
		border.sync(sizeable, nestedSpace.toScreen(modPoint));
	}

	@SuppressWarnings("unchecked")
	public void save(StorageWriteNode storeNode) throws StorageException {
		super.save(storeNode);

		storeNode.subNode("title").put(title);
		storeNode.subNode("space").put(nestedSpace);
		// Objects are written in the reverse of the order that ModelHelpers.sortChildToParent
		// returns, and loading adds them back to the list in that stored order.
		List list = ModelHelpers.sortChildToParent(objects, objects, true);
		Collections.reverse(list);
		storeNode.subNode("objects").put(list);
	}

	@SuppressWarnings("unchecked")
	public IFrame getFrame(Point screen) {
		// Nested frames are checked first, so the deepest frame containing the point wins. Among
		// sibling frames, the first one in the frames list wins.
		for (IFrameObject frame : (List<IFrameObject>) frames) {
			IFrame candidate = frame.getFrame(screen);
			if (candidate != null) {
				return candidate;
			}
		}
		if (contains(screen)) {
			return this;
		} else {
			return null;
		}
	}

	private boolean contains(Point point) {
		Vector2D vector = nestedSpace.toLogical(point);
		// When the style does not clip bounds, every point counts as inside. Such a frame then
		// catches any point that its nested frames do not claim.
		return !((FrameStyle) getStyle()).isClipBounds() || nestedSpace.getFrame().contains(vector.x, vector.y);
	}

	@SuppressWarnings("unchecked")
	public boolean contains(ICanvasObject object, boolean recursive) {
		if (!recursive) {
			return objectSet.contains(object);
		} else {
			if (objectSet.contains(object)) {
				return true;
			} else {
				for (IFrameObject frame : (List<IFrameObject>) frames) {
					if (frame.contains(object, true)) {
						return true;
					}
				}
				return false;
			}
		}
	}

	public boolean isUidOccuped(String uid) {
		return getObjectByUid(uid) != null;
	}

	final boolean isUidOccupedGlobal(String uid) {
		// Uid checks start at the root, so a uid must be unique across the whole tree, not just in
		// this frame.
		return (getRoot()).isUidOccuped(uid);
	}

	private IFrame getRoot() {
		IFrame root = this;
		while (root.getOwner() != null) {
			root = root.getOwner();
		}
		return root;
	}

	@SuppressWarnings("unchecked")
	public ICanvasObject getObjectByUid(String uid) {
		// A direct child is found first; otherwise nested frames are searched depth-first.
		ICanvasObject object = (ICanvasObject) objectsByUid.get(uid);
		if (object != null) {
			return object;
		}
		for (IFrame frame : (List<IFrame>) frames) {
			ICanvasObject candidate = frame.getObjectByUid(uid);
			if (candidate != null) {
				return candidate;
			}
		}
		return null;
	}

	final ICanvasObject getObjectByUidGlobal(String uid) {
		return (getRoot()).getObjectByUid(uid);
	}

	@SuppressWarnings("unchecked")
	public List getObjects() {
		return objectsView;
	}

	@SuppressWarnings("unchecked")
	public List getFrames() {
		return framesView;
	}

	@SuppressWarnings("unchecked")
	public void addObject(ICanvasObject object) {
		// Adding an object that is already a direct child does nothing. A uid used elsewhere in
		// the tree throws before any state changes.
		if (!objectSet.contains(object)) {
			if (isUidOccupedGlobal(object.getUid())) {
				throw new IllegalArgumentException("Can't add object with dublicate uid:'" + object.getUid() + "'");
			}
			for (ICanvasObject parent : (List<ICanvasObject>) object.getGlue().getParents()) {
				// Each glue parent only needs an owner somewhere. addFrame is stricter and
				// requires the parents to be in this frame.
				if (parent.getOwner() == null) {
					throw new HierarchyException("Object " + parent + " is parent of " + object + " and should be added first");
				}
			}

			if (object instanceof IFrameObject) {
				frames.add(object);
				((IFrameObject) object).addFrameListener(childFrameListener);
			}
			objects.add(object);
			objectSet.add(object);
			objectsByUid.put(object.getUid(), object);

			// Collections are updated before attach, so uid lookups made during attach already
			// find the object; listeners are notified last.
			object.addStateChangeListener(stateListener);
			object.attach(this);

			frameListeners.fireObjectAdded(object, this);

		}
	}

	@SuppressWarnings("unchecked")
	public void removeObject(ICanvasObject object) {
		// Removal is refused while any direct sibling depends on the object. A frame must also be
		// emptied first.
		if (objectSet.contains(object)) {
			for (ICanvasObject child : (List<ICanvasObject>) objects) {
				if (child.isDepends(object)) {
					throw new HierarchyException("Object " + child + " is depends on " + object + " and should be removed first");
				}
			}
			if (frames.contains(object)) {
				IFrameObject frame = (IFrameObject) object;
				if (!frame.getObjects().isEmpty() || !frame.getFrames().isEmpty()) {
					throw new HierarchyException("Object " + object + " non-empty frame, children should be removed first!");
				}
				frame.removeFrameListener(childFrameListener);
				frames.remove(frame);
			}

			objects.remove(object);
			objectSet.remove(object);
			objectsByUid.remove(object.getUid());

			object.removeStateChangeListener(stateListener);
			object.detach();

			frameListeners.fireObjectRemoved(object, this);
		}
	}

	@SuppressWarnings("unchecked")
	public void addFrame(IFrameObject frame) {
		// Ignores a frame that is already a child. Every glue parent must already be a direct
		// child of this frame.
		if (!objectSet.contains(frame)) {
			if (isUidOccupedGlobal(frame.getUid())) {
				throw new IllegalArgumentException("Can't add frame with dublicate uid:'" + frame.getUid() + "'");
			}
			for (ICanvasObject parent : (List<ICanvasObject>) frame.getGlue().getParents()) {
				if (!objectSet.contains(parent)) {
					throw new HierarchyException("Object " + parent + " is parent of " + frame + " and should be added (to this frame) first");
				}
			}

			frames.add(frame);
			frame.addFrameListener(childFrameListener);

			objects.add(frame);
			objectSet.add(frame);
			objectsByUid.put(frame.getUid(), frame);

			frame.addStateChangeListener(stateListener);
			frame.attach(this);

			frameListeners.fireObjectAdded(frame, this);
		}
	}

	@SuppressWarnings("unchecked")
	public void removeFrame(IFrameObject frame) {
		if (objectSet.contains(frame)) {
			// Only direct siblings are checked for dependencies on the frame being removed.
			for (ICanvasObject child : (List<ICanvasObject>) objects) {
				if (child.isDepends(frame)) {
					throw new HierarchyException("Object " + child + " is depends on " + frame + " and should be removed first");
				}
			}

			if (!frame.getObjects().isEmpty() || !frame.getFrames().isEmpty()) {
				throw new HierarchyException("Object " + frame + " is non-empty frame, children should be removed first!");
			}
			frame.removeFrameListener(childFrameListener);

			frames.remove(frame);
			objects.remove(frame);
			objectSet.remove(frame);
			objectsByUid.remove(frame.getUid());

			frame.removeStateChangeListener(stateListener);
			frame.detach();

			frameListeners.fireObjectRemoved(frame, this);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadObjects(List list) {
		// Only fills the list; attach does the registration later.
		objects.addAll(list);
	}

	public ScriptingContext getScriptingContext() {
		return scriptingContext;
	}

	public void addFrameListener(IFrameListener listener) {
		frameListeners.add(listener);
	}

	public void removeFrameListener(IFrameListener listener) {
		frameListeners.remove(listener);
	}

	public void addSpaceListener(ISpaceListener listener) {
		spaceListeners.add(listener);
	}

	public void removeSpaceListener(ISpaceListener listener) {
		spaceListeners.remove(listener);
	}
}
