/*
 * Base for canvas objects that show rich text at an origin point and keep the objects named in
 * that text linked as children. When the text changes or the object is attached to a frame,
 * rebuildChildren unlinks the previous referenced objects, resolves the text's uids through a
 * resolver that also falls back to this object's glue parents, and links each found object with
 * CHILD, PRESENTATION and PARENT dependencies plus a state listener. Text, style, formatter,
 * origin and hierarchy changes become UpdateType requests sent to the controller, which invalidate
 * casts to ResizableComponentController.
 */
package app.canvas.factory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.control.impl.canvascontrollers.ResizableComponentController;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.ISimpleComponentObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.ObjectReferences;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.decorative.components.UpdateType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.TextMode;
import rus.sketchpad.view.styles.ComponentStyle;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;

/**
 * Abstract base class for all text-hosting objects of canvas.
 */
public abstract class AbstractTextObject extends BaseCanvasObject implements PropertyChangeListener, IObjectStateListener, ISimpleComponentObject {
	private static final Log log = LogFactory.getLog(AbstractTextObject.class);

	/**
	 * Resolves object references found in the text.
	 */
	protected ObjectReferences namesResolver;

	// object formatter
	protected ObjectFormatter formatter = ObjectFormatters.DEFAULT;

	// the text (may be summary, including plain text and object references)
	private RichText text = RichText.create(TextMode.SIMPLE, " text ");

		// objects referenced in this text object
	private final List attachedObjects = new ArrayList();
		/**
		 * Objects resolved from the current text; rebuildChildren refills it and detachChildren
		 * empties it, so it holds only the links made by the last rebuild.
		 */
		private boolean textDirty = true;

	// position
	protected Vector2D origin;

	/** Creates a new text object placed at the given point.
	 * @param view
	 * @param style
	 * @param parentPoint
	 */
	protected AbstractTextObject(AbstractCanvasObjectFactory factory, String name, String uid, String label, ComponentStyle style,
			CanvasView view, Vector2D parentPoint) {
		// setOrigin already sends presentation and INVALIDATE requests; the REPARSE afterwards
		// makes the controller parse the text this object starts with.
		super(factory, name, uid, label, style, view);
		setOrigin(parentPoint);
		invalidate(UpdateType.REPARSE);
	}

	protected AbstractTextObject(AbstractCanvasObjectFactory factory, String name, String uid, StorageReadNode reader)
			throws StorageException {
		super(factory, name, uid, reader);

		// the position is read from "vector" if present, otherwise from
		// "origin"
		if (reader.getChild("vector").hasValue()) {
			// Both keys fall back to Vector2D.ZERO when no object is stored; save writes only
			// "origin", so an object saved by this class is read back through the else branch.
			setOrigin((Vector2D) reader
					.getChild("vector")
					.getObjectOrDefault(Vector2D.ZERO));
		} else {
			setOrigin((Vector2D) reader.getChild("origin")
					.getObjectOrDefault(Vector2D.ZERO));
		}

		invalidate(UpdateType.REPARSE);
	}

	/**
	 * Sets new text to this object. Text must not be null. It triggers
	 * reparsing text.
	 *
	 * @param text -
	 *            new text
	 */
	public void setText(RichText text) {
		// Text is never null, which lets later calls such as equals and getMode run without
		// checks.
		if (text == null) {
			throw new NullPointerException("Text can't be null!");
		}

		// Setting text equal to the current one does nothing: no relinking of children and no
		// reparse request.
		if (!text.equals(this.text)) {
			this.text = text;
			((ComponentStyle) getStyle()).setTextMode(text.getMode());
			// Children are relinked for the new text's references before the reparse is requested;
			// this reads namesResolver, which attach sets and detach clears.
			rebuildChildren();

			invalidate(UpdateType.REPARSE);
		}
	}

	/**
	 * Assigns new style for this object and invalidates its style.
	 *
	 * The object is added as listener of style changes, so property
	 * changes in the style invalidate the object as well.
	 *
	 * @param style -
	 *            new object style
	 */
	public void setStyle(ComponentStyle style) {
		// Identity check: passing the current style again skips the block, so the listener is
		// never registered twice on the same style.
		if (getStyle() != style){
			// The old style is unhooked so its later property changes no longer invalidate this
			// object; on first assignment there is no old style.
			if (getStyle() != null) {
				((ComponentStyle) getStyle()).removePropertyChangeListener(this);
			}

			// After this call getStyle returns the new style, which is the one the listener is
			// then added to.
			super.setStyle(style);
			((ComponentStyle) getStyle()).addPropertyChangeListener(this);
			invalidate(UpdateType.STYLE);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only the five named properties need a reparse; any other property name, or a null name,
		// falls to the lighter STYLE request.
		String property = evt.getPropertyName();

		// color, background, opacity, font and text mode changes require reparsing
		boolean appearanceChanged = "color".equals(property)
			|| "backgroundColor".equals(property)
			|| "opaqueBackground".equals(property)
			|| "font".equals(property)
			|| "textMode".equals(property);

		if (appearanceChanged) {
			invalidate(UpdateType.REPARSE);
		} else {
			invalidate(UpdateType.STYLE);
		}
	}

	public void attach(IFrame frame) {
		// Looks up uids in the frame's sheet first and, only when that finds nothing, in this
		// object's glue parents.
		namesResolver = new ObjectReferences(frame.getSheet()) {
			public ICanvasObject findObject(String uid) {
				ICanvasObject result = super.findObject(uid);

				if (result == null) {
					// maybe it is a parent
					Iterator iterator = AbstractTextObject.this.getGlue().getParents().iterator();
					// Linear scan returning the first parent whose uid matches; if none matches,
					// result stays null.
					while (iterator.hasNext()) {
						ICanvasObject parent = (ICanvasObject) iterator.next();
						if (parent.getUid().equals(uid)) {
							return parent;
						}
					}
				}
				return result;
			}
		};
		// The resolver is set before super.attach and rebuildChildren so the rebuild can resolve
		// the text's references against this frame's sheet.
		super.attach(frame);
		rebuildChildren();
	};

	public void detach() {
		// Referenced objects are unlinked and stop notifying this object before the resolver is
		// dropped and the base detach runs.
		detachChildren();
		namesResolver = null;
		super.detach();
	};

	/**
	 * Relinks all referenced objects: unlink the old set, resolve the text's uids, keep the ones
	 * the resolver finds, then link that new set.
	 */
	protected void rebuildChildren() {
		// detaching children
		detachChildren();

		// determine new set of objects using names resolver and formatter
		ObjectFormatter formatter = getObjectFormatter();

		// processing elements
		Iterator iterator = text.resolve(namesResolver, formatter)
				.iterator();
		// Uids the resolver cannot find are skipped; a uid that appears twice in the resolved list
		// is added to the list twice.
		while (iterator.hasNext()) {
			String uid = (String) iterator.next();
			ICanvasObject object = namesResolver.findObject(uid);
			if (object != null) {
				attachedObjects.add(object);
			}
		}

		// attaching children
		attachChildren();
	}

	/**
	 * Exact inverse of attachChildren: removes the same three dependencies and the state listener
	 * for every object in the list, then empties it.
	 */
	private void detachChildren() {
		// remove derived dependencies from attached objects
		DependencyTracker glue = getDependencyTracker();
		Iterator iterator = attachedObjects.iterator();
		while (iterator.hasNext()) {
			ICanvasObject object = (ICanvasObject) iterator.next();
			DependencyTracker objectGlue = object.getDependencyTracker();

			glue.removeDependency(DependencyType.CHILD, objectGlue);

			objectGlue.removeDependency(DependencyType.PRESENTATION, glue);
			objectGlue.removeDependency(DependencyType.PARENT, glue);

			object.removeStateChangeListener(this);
		}

		// clear currently attached (referenced) objects
		attachedObjects.clear();
	}

	/**
	 * For each referenced object, this tracker records it as CHILD, the object's tracker records
	 * this as PRESENTATION and PARENT, and this object subscribes to its state changes.
	 */
	private void attachChildren() {
		DependencyTracker glue = getDependencyTracker();
		Iterator iterator = attachedObjects.iterator();
		while (iterator.hasNext()) {
			ICanvasObject object = (ICanvasObject) iterator.next();
			DependencyTracker objectGlue = object.getDependencyTracker();

			glue.addDependency(DependencyType.CHILD, objectGlue);

			objectGlue.addDependency(DependencyType.PRESENTATION, glue);
			objectGlue.addDependency(DependencyType.PARENT, glue);

			object.addStateChangeListener(this);
		}
	}

	/**
	 * Calls validate before handing out the position, as getText does before handing out the text.
	 */
	public Vector2D getOrigin() {
		validate();
		return origin;
	}

	/**
	 * Two separate requests: the PRESENTATION flag through the base invalidate and an INVALIDATE
	 * update through the controller.
	 */
	public void setOrigin(Vector2D origin) {
		this.origin = origin;
		invalidate(InvalidationFlags.PRESENTATION);
		invalidate(UpdateType.INVALIDATE);
	}

	public RichText getText() {
		validate();
		return text;
	}

	public void shiftLocation(Vector2D diff) {
		// Goes through setOrigin so a shift fires the same invalidations as a direct move.
		origin = origin.translate(diff);
		setOrigin(origin);
	}

	public NamesResolver getNamesResolver() {
		return namesResolver;
	}

	public ObjectFormatter getObjectFormatter() {
		return formatter;
	}

	/**
	 * Requests only a reparse; the set of attached objects is recomputed by rebuildChildren on the
	 * next setText or attach.
	 */
	public void setObjectFormatter(ObjectFormatter formatter) {
		this.formatter = formatter;
		invalidate(UpdateType.REPARSE);
	}

	/**
	 * Writes only the position under "origin"; the reading constructor also accepts "vector".
	 */
	public void save(StorageWriteNode writer) throws StorageException {
		super.save(writer);
		writer.createChild("origin").put(origin);
	}

	public RichText toString(FormatType type) {
		// STRICT_PLAIN is left to the base class; every other format returns the stored rich text
		// unchanged.
		if (type == FormatType.STRICT_PLAIN) {
			return super.toString(type);
		}

		return text;
	}

	/**
	 * No change of uid is ever vetoed.
	 */
	public void objectUidChanging(ICanvasObject object, String oldUid, String newUid) throws PropertyVetoException {
	}

	/**
	 * A referenced object's uid changed, so only a STYLE request is made; the attached set is not
	 * rebuilt.
	 */
	public void objectUidChanged(ICanvasObject object, String oldUid, String newUid) {
		invalidate(UpdateType.STYLE);
	}

	public void objectChanged(ICanvasObject object, InvalidationFlags flags) {
	}

	/**
	 * Hierarchy changes make the text reparse, since resolved references may now point elsewhere.
	 */
	public void hierarchyChanged(ICanvasObject object, ICanvasObject oldParent, ICanvasObject newParent) {
		invalidate(UpdateType.REPARSE);
	}

	public void hierarchyChanged(ICanvasObject child) {
		invalidate(UpdateType.REPARSE);
	}

	/**
	 * Base handling runs for every alias; only a PRESENTATION invalidation adds a STYLE request
	 * here.
	 */
	public void hierarchyInvalidated(DependencyType alias, DependencyTracker source, Object message) {
		super.hierarchyInvalidated(alias, source, message);
		if (DependencyType.PRESENTATION == alias){
			invalidate(UpdateType.STYLE);
		}
	}

	/**
	 * Casts the controller, so an object whose controller is not a ResizableComponentController
	 * fails here with ClassCastException.
	 */
	protected void invalidate(UpdateType updateType) {
		((ResizableComponentController)getController()
				)
				.invalidate(updateType);
	}

	/**
	 * Generic overload: casts to ComponentStyle and delegates, so any other CanvasStyle throws
	 * ClassCastException.
	 */
	@Override
	public void setStyle(CanvasStyle style){
		setStyle((ComponentStyle)style);
	}

}
