package rus.sketchpad.model;

import gnu.trove.THashSet;

import app.canvas.factory.CycleDetectingVisitor;
import app.types.AbstractObjectType;
import app.uid.UidGenerator;
import app.uid.UidPresets;
import app.undo.CreateObjectsAction;
import app.undo.PropertyChange;
import app.undo.Transaction2;
import filter.Filter;
import labels.LabelGlue;
import pick.HitVisitor;
import richtext.RichText;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IUIDChecker;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.GeometryHelper;
import rus.sketchpad.helpers.StopProcessingException;
import rus.sketchpad.helpers.scripting.HasScriptingContext;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.storage.ConstructionDefaults;
import rus.sketchpad.view.ISpace;
import rus.sketchpad.view.ViewCanvas;
import rus.sketchpad.view.renderers.RenderUtils;
import rus.sketchpad.view.styles.FrameStyle;

/**
 * Utility methods for model objects.
 *
 *
 */
public final class ModelHelpers {

	/**
	 * Canvas bounds stop growing to fit points and components once width or height passes this
	 * size in logical units.
	 */
	public final static int MAX_CANVAS_SIZE = 1000;

	private ModelHelpers()
	{
	}

	/**
	 * Does depth-first expansion of dependents
	 *
	 * @param object parent object
	 * @param objects list of objects for searching dependencies
	 *
	 * @return list of objects dependent on parent object
	 */
	public static List allDependencies(ICanvasObject object, List objects)
	{ 
		// Same as the list version with a single parent and neither owner links nor the getParents
		// flag.
		return allDependencies(Collections.singletonList(object), objects);
	}

	/**
	 * Returns the frame's own list unchanged when there are no subframes, so callers must not
	 * modify the result.
	 */
	public static List allObjects(IFrame frame) {
		List frames = frame.getFrames(), objects = frame.getObjects();
		if(frames.isEmpty()) return objects;
		// Objects of subframes are appended after the frame's own objects, depth first.
		List result = new ArrayList(2 * objects.size());
		result.addAll(objects);
		for(Iterator iterator = frames.iterator(); iterator.hasNext();)
			allObjects((IFrameObject)iterator.next(), result);
		return result;		
	}
	
	/**
	 * Appends the objects of the frame and of all its subframes, depth first, to result.
	 */
	public static void allObjects(IFrame frame, List result) {
		List frames = frame.getFrames();
		result.addAll(frame.getObjects());
		if(frames.isEmpty()) return;
		for(Iterator iterator = frames.iterator(); iterator.hasNext();)
			allObjects((IFrameObject)iterator.next(), result);
	}
		
	/**
	 * Does depth-first expansion of dependents
	 *
	 * @param parents list of parents
	 * @param objects list of objects for searching dependencies
	 *
	 * @return list of objects dependent on parent objects
	 */
	public static List allDependencies(List parents, List objects)
	{
        return allDependencies(parents, objects, false, false);
	}

	/**
	 * Does depth-first expansion of dependents
	 *
	 * @param parents list of parents
	 * @param objects list of objects for searching dependencies
	 * @param t if true consider an object that is owned by a parent as dependency
	 * @param behavior passed to getParents() when searching children
	 * @return list of objects dependent on parent objects
	 */
	public static List allDependencies(List parents, List objects, boolean t, boolean behavior)
	{
		return sortChildToParent(parents, objects, t, behavior);
	}


	/**
	 * Sorts objects in such a way that a parent does not precede any of its children in the list.
	 * First found child preceeds its other siblings in the list.
	 *
	 * @param objects objects to start from
	 * @param allObjects all objects under consideration
	 *
	 * @return ordered list of objects
	 */
	public static List sortChildToParent(List objects, List allObjects, boolean t, boolean considerColorDefs) {
		// The list receives objects in post order; the set marks visited objects so shared
		// children and cycles are handled once.
		List list = new ArrayList(objects.size()*2);
		Set set = new THashSet(objects.size()*2);
		for(Iterator it = objects.iterator(); it.hasNext(); ) {
			appendDependencyOrder((ICanvasObject)it.next(), allObjects, list, set, t, considerColorDefs);
		}
		return list;
	}

	/**
	 * Visits children before adding obj, so each object comes after everything that depends on it.
	 */
	private static void appendDependencyOrder(ICanvasObject obj, List tmods, List olist, Set mods, boolean t, boolean a) {
		if(!mods.contains(obj)) {
			List children = getChildren(obj, tmods, t, a);
			// Marked before recursion so a cycle back to obj stops instead of recursing forever.
			mods.add(obj);
			for(Iterator it = children.iterator(); it.hasNext(); )
				appendDependencyOrder((ICanvasObject) it.next(), tmods, olist, mods, t, a);
			olist.add(obj);
		}
	}

	/**
	 * Scans every object in tmods, so the cost is linear in tmods per call; with t set, owned
	 * objects count as children too.
	 */
	public static List getChildren(ICanvasObject parent, List tmods, boolean t, boolean a) {
		List children = new ArrayList(10);
		for(Iterator it = tmods.iterator(); it.hasNext(); ) {
			ICanvasObject obj = (ICanvasObject) it.next();
			// The flag a is passed to getParents and decides which parent links count.
			if(obj.getParents(a).contains(parent))
				children.add(obj);
			else if(t && obj.getOwner() == parent)
				children.add(obj);
		}
		return children;
	}

	/**
	 * Removes the object and all objects of the frame depending on it.
	 *
	 * @param object object to remove
	 * @param frame frame containing the objects
	 */
	public static void removeWithChildren(ICanvasObject object, IFrame frame)
	{
		// The list puts dependents before the object, so children are removed first.
		List objects = allDependencies(object, frame.getObjects());

		for (Iterator iterator = objects.iterator(); iterator.hasNext();)
		{
			frame.removeObject((ICanvasObject)iterator.next());
		}
	}

	/**
	 * Adds one object to frame and returns undoable for that action.
	 *
	 * @param object added object
	 * @param frame Belongs object to frame
	 *
	 * @return Undoable for the action
	 */
	public static Transaction2 addObjectUndoable(ISheet sheet, IFrame frame, ICanvasObject object, String operationName)
	{
		// The transaction is returned to the caller and is not committed here.
		Transaction2 undoable = sheet.getUndoManager().createTransaction(false);

		undoable.add(new CreateObjectsAction(frame, object));
		undoable.setDescription(operationName);

		return undoable;
	}

	public static Transaction2 addObjectUndoable(ISheet sheet, IFrame frame, ICanvasObject object)
	{
		return addObjectUndoable(sheet, frame, object, ResourceHelper.formatVarargMessage("undo.add.description", object));
	}

	/**
	 * Filters out objects of a list.
	 * For every item filter.evaluate() is called and if it returns false,
	 * the item is removed from the source list.
	 *
	 * @param collection collection to filter
	 * @param filter filter for collection items
	 */
	public static void filter(Collection collection, Filter filter)
	{
		// Removes through the iterator, so the collection must support removal; every item must be
		// an ICanvasObject.
		for (Iterator iterator = collection.iterator(); iterator.hasNext();)
		{
			if (!filter.evaluate((ICanvasObject)iterator.next()))
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Filters out objects of a list.
	 * For every item filter.evaluate() is called and if it returns true,
	 * the item is entered into the target list.
	 *
	 * @param target collection to filter
	 * @param filter filter for collection items
	 */
	public static List findObjects(Collection target, Filter filter) {
		// Unlike filter, the source collection is left unchanged.
		List list = new ArrayList(10);
		for (Iterator iterator = target.iterator(); iterator.hasNext();) {
			ICanvasObject source = (ICanvasObject)iterator.next();
			if (filter.evaluate(source))
				list.add(source);
		}
		return list;
	}

	/**
	 * Traverses through objects and notify the visitor for each
	 *
	 * @param objects collection of objects
	 * @param visitor hit visitor
	 */
	public static void visit(Iterable objects, HitVisitor visitor)
	{
		for (Iterator iterator = objects.iterator(); iterator.hasNext();)
		{
			visitor.visit((ICanvasObject)iterator.next());
		}
	}

	/**
	 * Traverses through objects of frame and notify the visitor
	 * for each.
	 *
	 * @param frame root frame
	 * @param visitor hit visitor
	 */
	public static void visit(IFrame frame, HitVisitor visitor)
	{
		visit(frame.getObjects(), visitor);
	}

	/**
	 * Traverses through frame children and returns them as
	 * a list of objects.
	 * 
	 * @param frame root frame
	 * @return list of objects of frame
	 */
	public static List descendants(IFrame frame)
	{
		// Frames are expanded in place; each frame comes after its contents and the root frame
		// comes last.
		List objects = new ArrayList();

		for (Iterator iterator = frame.getObjects().iterator(); iterator.hasNext();)
		{
			ICanvasObject object = (ICanvasObject)iterator.next();

			if (object instanceof IFrameObject)
			{
				objects.addAll(descendants((IFrameObject)object));
			}
			else
			{
				objects.add(object);
			}
		}

		objects.add(frame);

		return objects;
	}


	/**
	 * Traverses through frame children and returns them as
	 * a list of objects.
	 *
	 * @param frame root frame
	 * @return list of frames of frame
	 */
	public static List descendantsFrames(IFrameObject frame)
	{
		// Post order: every subframe comes before the frame that holds it, and the given frame is
		// last.
		List frames = new ArrayList();
		List items = frame.getFrames();
		for (Iterator iterator = items.iterator(); iterator.hasNext();)
		{
			IFrameObject item = (IFrameObject)iterator.next();
				frames.addAll(descendantsFrames(item));
		}

		frames.add(frame);

		return frames;
	}


	/**
	 * Collects the objects under point from the topmost down into objects; returns true when an
	 * opaque frame or an opaque subframe hides everything below.
	 */
	public static boolean allVisible(IFrameObject frame, Point point, boolean allowInvisible, List objects) {
		boolean done = false;

		List children = new ArrayList(frame.getObjects());

		Collections.sort(children, RenderUtils.Z_ORDER_COMPARATOR);
		// Sorted then reversed so the highest z order is checked first.
		Collections.reverse(children);

		int maxOpaqueZOrder = Integer.MIN_VALUE;

		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject)iterator.next();
			// Invalid objects are neither collected nor able to hide what lies below.
			if(!object.isValid()) continue;

			if(!(object instanceof IFrameObject)) {
				objects.add(object);
				continue;
			}
			IFrameObject child = (IFrameObject)object;
			if (isPointInFrame(child,point,allowInvisible)) {
				// A frame containing the point is searched first; if it proves opaque, nothing
				// lower is collected.
				done = allVisible(child,point, allowInvisible, objects);
				if(done) {
					maxOpaqueZOrder=child.getZOrder();
					break;
				}
			} else  {
				// Ignore invisible frames

				if (child.getVisibility().isActuallyVisible(allowInvisible) &&
                    child.getBorder().containsPoint(point)){
					objects.add(child);
				}
			}
			// An opaque visible frame under the point hides all lower siblings and the parent
			// frame itself.
			if (child.getVisibility().isActuallyVisible(allowInvisible) &&
                child.getBorder().touchesPoint(point)
				&& ((FrameStyle)child.getStyle()).isOpaqueBackground())
			{
				done = true;
				maxOpaqueZOrder=child.getZOrder();
				break;
			}
		}
		// The frame itself is added only when nothing opaque covered the point.
		if (!done) {
			objects.add(frame);
		}
		return done;
	}

	/**
	 * Returns Integer.MAX_VALUE when no objects are given.
	 */
	public static int getMinZOrder(ICanvasObject ... objects) {
		int zorder = Integer.MAX_VALUE;
		for(ICanvasObject one: objects)
			if (one.getZOrder() < zorder)
				zorder = one.getZOrder();
		return zorder;
	}

	/**
	 * Returns Integer.MAX_VALUE for an empty collection.
	 */
	public static int getMinZOrder(Collection objects) {
		int zorder = Integer.MAX_VALUE;
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			ICanvasObject one = (ICanvasObject)iterator.next();
			if (one.getZOrder() < zorder) zorder = one.getZOrder();
		}
		return zorder;
	}

	public static boolean isEditable(ICanvasObject object, ISheet sheet) {
		return sheet.getWorkbook().getUserRestrictions().canEdit(object);
	}

	public static boolean isSelectable(ICanvasObject object, ISheet sheet) {
		return sheet.getWorkbook().getUserRestrictions().canSelect(object);
	}

	public static boolean isMovable(ICanvasObject object, ISheet sheet) {
		return sheet.getWorkbook().getUserRestrictions().canMove(object);
	}

	public static boolean isRemovable(ICanvasObject object, ISheet sheet) {
		return sheet.getWorkbook().getUserRestrictions().canRemove(object);
	}

	public static boolean isEditor(ISheet sheet) {
		return sheet.getWorkbook().getUserRestrictions().isEditorMode();
	}


	public static void updateUids(List newObjects, IUIDChecker checker) {
		// One set is shared through the whole tree so no two new objects, nested ones included,
		// get the same uid.
		assignUids(newObjects, checker, new THashSet(newObjects.size()*3/2));
	}

	private static void assignUids(List newObjects, IUIDChecker checker, Set  uids) {
		for (Iterator iterator = newObjects.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject)iterator.next();
			String uid = object.getUid();
			// try uids until one is free and accepted by the object
			while (true) {
				// A uid already taken by this batch or by the checker is replaced with the
				// factory's next one.
				if (uids.contains(uid) || checker.isUidOccuped(uid) ) {
					uid = object.getFactory().createNextObjectUid(checker);
					continue;
				}
				try {
					object.setUid(uid);
				} catch (PropertyVetoException e) {
					uid = object.getFactory().createNextObjectUid(checker);
					continue;
				}
				uids.add(uid);
				// Children of a frame are given uids after the frame itself.
				if(object instanceof IFrameObject)
					assignUids(((IFrameObject)object).getObjects(), checker, uids);
				break;
			}
		}
	}

	/**
	 * Renames labels of new objects that clash with labels already on the sheet or given earlier
	 * in this list.
	 */
	public static void updateLabels(List newObjects, ISheet sheet) {
		List objects = descendants(sheet.getRootFrame());
		Set descendants = new HashSet(objects.size()*2);
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			ICanvasObject decendant = (ICanvasObject)iterator.next();
			if (decendant instanceof ILabelable)
				descendants.add(((ILabelable)decendant).getLabel().getContent());
		}
		UidGenerator generator = null;
		for (Iterator iterator = newObjects.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject)iterator.next();
			if(object instanceof ILabelable){
				ILabelable one= (ILabelable)object;
				ILabelableFactory factory =(ILabelableFactory)one.getFactory();
				// The generator is reset only when the factory changes, so consecutive objects of
				// one type continue the same sequence.
				if(factory.getLabelGenerator()!=generator){
					generator = factory.getLabelGenerator();
					generator.reset();
				}
				RichText label = one.getLabel();
				// Empty labels stay empty and are not checked for clashes.
				if(label.isEmpty()) continue;
				RichText value = label;
				while(true){
					String content = value.getContent();
					if (!descendants.contains(content)) {
						descendants.add(content);
						one.setLabel(value);
						break;
					}
					// get the next
					value = (RichText)generator.next();
				}
			}
		}
	}



	/**
	 * get the next default label for ILabelable
	 * and make sure that it does not clash with others
	 */
	public static RichText createLabel(ISheet sheet, ILabelable labelable) {
		return createLabel(sheet,labelable,null);
	}

	public static UidGenerator getDefaultGenerator(ILabelable labelable){
		ICanvasObjectFactory factory = labelable.getFactory();
		if(factory instanceof AbstractObjectType)
				return ((AbstractObjectType)factory).getLabelGenerator();
			else
				return UidPresets.curveUid;
	}

	public static RichText createLabel(ISheet sheet, ILabelable labelable, Collection toExclude) {
		return createLabel(sheet,getDefaultGenerator(labelable),labelable,toExclude);
	}

	/**
	 * Resets the generator and returns its first label whose text is used neither on the sheet nor
	 * in toExclude; the labelable's own label does not count as a clash.
	 */
	public static RichText createLabel(ISheet sheet, UidGenerator generator, ILabelable labelable, Collection toExclude) {
		generator.reset();
		List objects = descendants(sheet.getRootFrame());
		Set descendants = new THashSet(objects.size()*2);
		// toExclude holds RichText values; null means nothing extra is excluded.
		if(toExclude!=null)
		for (Iterator iterator = toExclude.iterator(); iterator.hasNext();) {
			RichText label = (RichText)iterator.next();
			descendants.add(label.getContent());
		}
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject)iterator.next();
			if(object instanceof ILabelable)
				if(object!=labelable)
					descendants.add(((ILabelable)object).getLabel().getContent());

		}

		RichText rt;
		String content;
		do {
			rt = (RichText)generator.next();
			content = rt.getContent();
		} while(descendants.contains(content));
		return rt;
	}

	/**
	 * derive label that doesn't clash with others
	 */
	public static RichText deriveLabel(RichText rt, ISheet sheet) {
		return deriveLabel(rt,sheet,UidPresets.pointUid);
	}

	/**
	 * Keeps rt if its text is unused; otherwise derives a new one from the previous value, or
	 * takes the generator's next value when nothing can be derived.
	 */
	public static RichText deriveLabel(RichText rt, ISheet sheet, UidGenerator generator) {
		List objects = descendants(sheet.getRootFrame());
		Set  descendants = new THashSet(objects.size()*2);

		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject)iterator.next();
			if(object instanceof ILabelable)
					descendants.add(((ILabelable)object).getLabel().getContent());
		}
		RichText value = rt;
		String content = value.getContent();
		while (descendants.contains(content)) {
			value = (RichText)generator.apply(value);
			if (value == null)
				value = (RichText)generator.next(); // default sequence
			// get the next
			content = value.getContent();
		}
		return value;
	}

	/**
	 * Grows the logical canvas to hold visible points and components, resizes the screen, then
	 * keeps the old view center.
	 */
	public static void normalizeCanvasSize(final ISheet sheet, final ViewCanvas canvas) {
		Rectangle2D modelFrame = sheet.getLogicalCanvasBounds();
		Point2D center = canvas.getViewportCenter();
		ISpace space = (sheet.getRootFrame()).getSpace();
		// The logical center is taken before resizing so it can be mapped back to screen
		// coordinates afterwards.
		final Vector2D logicalCenter = space.toLogical((int)center.getX(),(int)center.getY());
		for (Iterator iterator = descendants(sheet.getRootFrame()).iterator(); iterator.hasNext();) {
			ICanvasObject object = (ICanvasObject)iterator.next();
			if (!object.isValid()) continue;
			if (!object.getVisibility().isVisible()) continue;
			if (!(object instanceof IPointObject || object instanceof IComponentObject)) continue;
			if(object instanceof IPointObject){
				IPointObject point = (IPointObject)object;
				Vector2D logical = point.getVector();
				// Growth stops once either side of the bounds exceeds MAX_CANVAS_SIZE, so far away
				// points cannot grow the canvas without limit.
				if(!modelFrame.contains(logical.x,logical.y) &&
					modelFrame.getWidth() <= MAX_CANVAS_SIZE && modelFrame.getHeight() <= MAX_CANVAS_SIZE){
					modelFrame.add(logical.x,logical.y);
					// Each growth step adds 0.5 to the bounds so the point is not on the edge.
					GeometryHelper.inflate(modelFrame, 0.5);
				}
				continue;
			}
			IComponentObject component = (IComponentObject)object;
			Vector2D origin = component.getOrigin();
			if(!modelFrame.contains(origin.x,origin.y) &&
				modelFrame.getWidth() <= MAX_CANVAS_SIZE && modelFrame.getHeight() <= MAX_CANVAS_SIZE){
				modelFrame.add(origin.x,origin.y);
				GeometryHelper.inflate(modelFrame, 0.5);
			}
		}

		Rectangle2D frame = space.getFrame();
		// When the bounds match the current frame, neither size nor viewport changes.
		if(frame.equals(modelFrame)) return; // same size nothing to do

		Rectangle2D canvasBounds = sheet.getRootSpace().toScreen(modelFrame);
		int width = (int)canvasBounds.getWidth(), height = (int)canvasBounds.getHeight();
		sheet.setScreenSize(new Dimension(width,height));

		final Point2D positionAfterResize = space.toScreen(logicalCenter);

		// position in center after resize
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				canvas.setViewportCenter(positionAfterResize);
			}
		});

	}
	/**
	 * Follows owner links to the top; a detached frame is its own root, any other detached object
	 * is an error.
	 */
	public static IFrame getRoot(ICanvasObject object){
			IFrame root = object.getOwner();
			if(root == null){
				if(object instanceof IFrame)
					return (IFrame)object;
				throw new IllegalArgumentException("Object " + object + " is not attached");
			}
			while(root.getOwner()!=null) {
				root = root.getOwner();
			}
			return root;
	}

	/**
	 * Looks only among objects of the parent's owner frame; returns null when no label is glued to
	 * parent.
	 */
	public static ILabelObject findLabel(ILabelable parent) {
			for(Iterator iterator =parent.getOwner().getObjects().iterator();
				iterator.hasNext();){
				ICanvasObject object = (ICanvasObject)iterator.next();
				if((object instanceof ILabelObject) &&
					 ((LabelGlue)object.getGlue()).getParent() == parent)
					return (ILabelObject)object;
			}
			return null;
	}

	/**
	 * Stick label to parent in the paricular position with given visibility
	 * in specified undoable, which also will contain undoable action if value was changed.
	 * @param parent labelled object
	 * @param origin label position
	 * @param visibility label visibility
	 * @param sheet sheet of the object
	 * @param undoable transaction receiving the actions
	 * @return the label object
	 */
	public static ILabelObject stickLabel(ILabelable parent, Vector2D origin,
										  Visibility visibility, ISheet sheet, Transaction2 undoable) {
		// Owner is needed to find an existing label and to add a new one to the frame.
		if(parent.getOwner() == null) throw new IllegalArgumentException("Owner can't be null");
		ILabelObject modified = findLabel(parent);
		if(modified == null) {
			// A parent without a label text first gets a generated one, so the new label object
			// has something to show.
			if(parent.getLabel() == null || parent.getLabel().isEmpty()){
				RichText label = createLabel(sheet,parent);
				undoable.add(new PropertyChange(parent, "label", label));
			}
			ConstructionDefaults defaults = sheet.getWorkbook().getConstructionDefaults();

			modified = SheetObjects.createLabel(sheet);
			parent.stickLabel(modified,
			origin, defaults.getLabelTemplate().getDistance());
			undoable.add(new CreateObjectsAction(parent.getOwner(), modified));
		} else if(modified.getVisibility() != visibility)
				undoable.add(new PropertyChange(modified, "visibility", visibility));

		return modified;
	}

	public static double speedToLogical(ISpace space,double screen) {
		return minToLogical(space,screen);
	}

	public static double extentToLogical(ISpace space,double screen) {
		return maxToLogical(space,screen);
	}

	/**
	 * Converts a screen length to logical units on both axes and keeps the larger value.
	 */
	public static double maxToLogical(ISpace space,double screen) {
		ScreenSize size = space.scaleToLogical(screen, screen);
		double width = size.width, height = size.height;
		return Math.max(width,height);
	}

	/**
	 * Converts a screen length to logical units on both axes and keeps the smaller value.
	 */
	public static double minToLogical(ISpace space,double screen) {
		ScreenSize size = space.scaleToLogical(screen, screen);
		double width = size.width, height = size.height;
		return Math.min(width,height);
	}
	public static IFrameObject findTopFrame(ISheet sheet,Point2D point) {
		return findTopFrame(sheet.getRootFrame(),point,sheet.getSettings().isShowHidden());
	}

	/**
	 * Returns the deepest frame under the point, choosing the highest z order among siblings, or
	 * null when the point is outside frame.
	 */
	public static IFrameObject findTopFrame(IFrameObject frame,Point2D point, boolean showHidden) {
		if(isPointInFrame(frame,point,showHidden)) {
			List frames = new ArrayList(frame.getFrames());
			Collections.sort(frames, RenderUtils.Z_ORDER_COMPARATOR);
			Collections.reverse(frames);
			for (Iterator iterator = frames.iterator(); iterator.hasNext();) {
				IFrameObject child = (IFrameObject)iterator.next();
				IFrameObject top = findTopFrame(child,point,showHidden);
				if(top != null)
					return top;
			}
			return frame;
		}
		return null;
	}

	private static boolean isPointInFrame(IFrameObject frame,Point2D point, boolean showHidden){
		if(!frame.getVisibility().isActuallyVisible(showHidden)) return false;
		ISpace space = frame.getSpace();
		Rectangle2D rect = space.getFrame();
		Vector2D mouse = space.toLogical(point);
		// A frame that does not clip its bounds counts as containing every point.
		return  (!((FrameStyle)frame.getStyle()).isClipBounds() ||
		(rect.contains(mouse.x,mouse.y))
		);
	}

	/**
	 * Maps a label to its labeled object and a slider to its parameter; other objects are returned
	 * as they are.
	 */
	public static ICanvasObject standartSubstitution(ICanvasObject ico) {
		if(ico instanceof ILabelObject)
			ico = ((ILabelObject)ico).getParent();
     else if(ico instanceof rus.sketchpad.model.impl.decorative.components.SliderObject)
			ico = ((rus.sketchpad.model.impl.decorative.components.SliderObject)ico).getParameter();
		return ico;
	}

	public static void setProperty(Transaction2 undoable, ICanvasObject object, String property, Object value){
		// An existing expression on the property is cleared first so it does not override the new
		// value.
		clearExpression(undoable,object,property);
		undoable.add(new PropertyChange(object,property,value));
	}

	public static void clearExpression(Transaction2 undoable,ICanvasObject object,String property){
			if(object.getExpressions().getExpression(property) != null)
				undoable.add(new PropertyChange(object, "expressions(" +
								property.replaceAll("\\.", "->") + ")", null));
	}

	/**
	 * Fetches scriptingcontext from arbitrary iterface - being it owner frame or iscriptable itself
	 * @param other - iscriptable or canvas object
	 * @return context found
	 */
	public static ScriptingContext getScripting(ICanvasObject other) {
		// The object's own context wins over the context of its owner frame.
		if(other instanceof HasScriptingContext) {
			HasScriptingContext scriptable= (HasScriptingContext)other;
			return scriptable.getScriptingContext();
		}     else if (other.getOwner()!=null) {
			return other.getOwner().getScriptingContext();
		}	else
		throw new IllegalStateException("Can't find scriptingContext:"+other+" is not IScriptable and not attached to frame");
	}

	/**
	* Returns true if the given child depends on possible parent.
	*
	* @param child object which is checked for dependency.
	* @param possibleParent tested parent object.
	* @return true if child depends on possibleParent.
	*/
	public static boolean doesDependsOn(ICanvasObject child,
										ICanvasObject possibleParent) {
		// The visitor stops the walk by throwing StopProcessingException when it reaches
		// possibleParent; that is how a match is reported.
		CycleDetectingVisitor searchVisitor = new CycleDetectingVisitor(possibleParent);

		try {
			child.visitParents(searchVisitor);

			return false;
		} catch (StopProcessingException e) {
			return true;
		}
	}

}
