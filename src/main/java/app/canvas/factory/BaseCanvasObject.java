/*
 * Implements a canvas object whose geometry comes from a glue and whose parent list is the glue's
 * parents followed by the parents of each attached property expression. Setters record
 * invalidation flags and notify state listeners and the event dispatcher, while getters call
 * validate, which runs recalculate once over the accumulated flags. Dependency links between this
 * object's tracker and its parents' trackers exist only while the object is attached: attach wires
 * the glue and expressions in, and detach removes them. Index-based methods such as setParent,
 * getParentType and ParentList.get share one layout, with glue parents first and then each
 * expression's parents in list order. save writes the same keys that the storage constructor reads
 * back.
 */
package app.canvas.factory;

import java.beans.PropertyVetoException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import events.EventDispatcher;
import util.ChainedIterator;
import app.selnonia.RestrictionRegistry;
import richtext.RichText;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.helpers.ListenerList;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.model.ExpressionProperty;
import rus.sketchpad.model.FormatType;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ICanvasObjectFactory;
import rus.sketchpad.model.IExpressions;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.INamedGlue;
import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.IPropertyExpression;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyTrackerImpl;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.impl.equippedCanvasObjects.EquippedObject;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;
import app.colors.SimpleText;
import app.colors.TexText;

public abstract class BaseCanvasObject implements ChangeListener, ICanvasObject {
	/**
	 * Reasons gathered since the last validate; they are cleared only after recalculate returns
	 * normally.
	 */
	private final transient InvalidationFlags invalidations = InvalidationFlags.of();
	/**
	 * True only while recalculate runs. Every invalidate overload returns early while it is set,
	 * so changes made during recalculation neither add flags nor notify listeners.
	 */
	private transient boolean validating = false;
	/**
	 * Result of the last recalculate: false while detached or while any glue or expression parent
	 * reports itself invalid.
	 */
	private transient boolean valid = false;

	private final String name;
	private String comment = "";
	private String tooltip = "";
	private boolean showDefaultTooltip = true;

	private final String typeId;
	private int zOrder;
	protected Visibility visibility = Visibility.VISIBLE;

	private String uid = "";

	private CanvasStyle style;
	private CanvasView modelRestriction;

	private final ICanvasObjectFactory factory;
	private final SheetController controller;
	protected boolean attached;

	private IGlue glue;

	private IFrame owner;
	private DependencyTracker dependencyTracker = new DependencyTrackerImpl(this);

	private final ExpressionList expressions = new ExpressionList();
	private final EventDispatcher eventTarget = new EventDispatcher(this);

	private final ParentList parentList = new ParentList();

	/**
	 * Resolved display name. It is recomputed on every getName call while the glue is an
	 * INamedGlue, and otherwise it is resolved once and kept.
	 */
	private transient String cachedName;

	protected final ListenerList stateListeners = new ListenerList(5);
	private static transient int instanceCounter = 0;

	/**
	 * Style and model restriction are applied only when non-null, because both setters assert
	 * non-null. No glue is assigned here. The controller is created last, receiving this partly
	 * built object.
	 */
	protected BaseCanvasObject(ICanvasObjectFactory factory, String typeID, String name, String uid,
			CanvasStyle style, CanvasView modelRestriction) {
		this.factory = factory;
		this.name = name;
		this.typeId = typeID;
		this.uid = uid;

		if (null != style)
			this.setStyle(style);
		if (null != modelRestriction)
			this.setModelRestriction(modelRestriction);

		this.controller = factory.createController(this);
	}

	/**
	 * Reads the keys written by save. Missing uid and z-order fall back to the field values at
	 * that point, which are "" and 0. A missing model restriction becomes the registry default,
	 * which matches save omitting the default. Expressions are loaded but not attached, since the
	 * object is not attached yet.
	 */
	protected BaseCanvasObject(ICanvasObjectFactory factory, String typeID, String name, StorageReadNode data)
			throws StorageException {
		this.factory = factory;
		this.name = name;
		this.typeId = typeID;
		this.controller = factory.createController(this);

		this.uid = data.getChild("uid").getString(this.uid);
		this.zOrder = data.getChild("z-order").getInt(this.zOrder);
		this.tooltip = data.getChild("tooltip").getString("");
		this.comment = data.getChild("comment").getString("");
		this.showDefaultTooltip = data.getChild("show-default-tooltip").getBooleanOrDefault(true);
		// Falls back to Visibility.VISIBLE, the field initializer.
		this.visibility = (Visibility) data.getChild("visibility").getObjectOrDefault(this.visibility);

		setStyle((CanvasStyle) data.getChild("style").getObject());
		setModelRestriction((CanvasView) data.getChild("model-restriction").getObjectOrDefault(
				RestrictionRegistry.getInstance().getDefault()));
		setGlue((IGlue) data.getChild("glue").getObject());

		this.expressions.load(data.getChild("expressions"));
		this.eventTarget.load(data.getChild("listeners"));
		// Marks every flag pending, so the first getter that validates runs a full recalculate.
		this.invalidate();
	}

	/**
	 * Атачит объект к фрейму
	 * 1. приатачит глю
	 * 2. приатачит выражения
	 */
	public void attach(IFrame owner) {
		// owner and attached are set before attachGlue because attachGlue returns at once while
		// detached. Attaching twice throws without changing any state.
		if (!this.attached) {
			this.owner = owner;
			this.attached = true;

			this.attachGlue(this.glue);
			this.expressions.attach(this);
			this.controller.reset();
			this.invalidate();
		} else
			throw new IllegalStateException("Already attached to " + this.getOwner());

	}

	/**
	 * Teardown runs in reverse order of attach. attached is cleared only after unlinkGlue, because
	 * unlinkGlue does nothing unless the object is still attached.
	 */
	public void detach() {
		if (this.attached) {
			this.controller.detach();
			this.expressions.detach();
			this.unlinkGlue();
			this.attached = false;
			this.valid = false;
			this.owner = null;
			this.invalidate();
		} else
			throw new IllegalStateException("Already detached");
	}

	public final IFrame getOwner() {
		return this.owner;
	}

	public final String getName() {
		// A named glue's name takes precedence and overwrites the cache each time, so a name taken
		// from an earlier glue cannot persist after a glue swap.
		if (this.glue instanceof INamedGlue) {
			cachedName = ResourceHelper.getString(((INamedGlue) this.glue).name());
		} else if (this.cachedName == null) {
			this.cachedName = ResourceHelper.getString(this.name);
		}

		return this.cachedName;
	}

	public String getComment() {
		// Runs any pending recalculation before returning the field; the getters for tooltip,
		// default-tooltip flag and model restriction do the same.
		this.validate();
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
		this.invalidate();
	}

	public String getTooltip() {
		this.validate();
		return this.tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
		this.invalidate();
	}

	public boolean isShowDefaultTooltip() {
		this.validate();
		return this.showDefaultTooltip;
	}

	public void setShowDefaultTooltip(boolean showDefaultTooltip) {
		this.showDefaultTooltip = showDefaultTooltip;
		this.invalidate();
	}

	public final String getTypeID() {
		return this.typeId;
	}

	public final String getUid() {
		return this.uid;
	}

	/**
	 * Sets UID of the object and notifies state listeners of the change.
	 */
	public final void setUid(String uid) throws PropertyVetoException {
		// If fireUidChanging throws, including the declared PropertyVetoException, the uid is left
		// unchanged because the assignment comes after it. An equal uid is a no-op and fires
		// nothing.
		assert uid != null : "uid can't be null";

		if (!this.uid.equals(uid)) {
			this.stateListeners.fireUidChanging(this, this.uid, uid);

			String tmpUid = this.uid;
			this.uid = uid;
			// invalidate(old, new) adds every flag and fires the uid-changed event. The following
			// invalidate() then finds ALL already pending and notifies nothing more.
			this.invalidate(tmpUid, uid);
			this.invalidate();
		}
	}

	public int getZOrder() {
		return this.zOrder;
	}

	public final void setZOrder(int z) {
		this.zOrder = z;
		this.invalidate();
	}

	///////////////////////////////////////////////////////////////////////////
	// Parents operations
	///////////////////////////////////////////////////////////////////////////
	public final IGlue getGlue() {
		return this.glue;
	}

	/**
	 * Устанавливает текущий glue
	 * 1. Отсоединить пращуров старого глю
	 * 2. Отсоединить глю (устранение ссылки на хозяина - this )
	 * 3. Замена старого глю на новый
	 * 4. Приатачит текущий элемент к глю
	 * 5. Добавление зависимостей между текущим элементом и пращурами
	 */
	public final void setGlue(IGlue glue) {
		// The old glue is unlinked first so its parents lose their dependency links before the
		// swap. The hierarchy-changed notification fires even while detached, although dependency
		// wiring happens only when attached.
		assert glue != null : "Glue can't be null!";

		unlinkGlue();
		this.glue = glue;
		this.attachGlue(this.glue);
		this.invalidateHierarchy();
	}

	/**
	 * 1. Удаление зависимостей между текущим элементом и пращурами
	 * 2. Отсоединить глю (устранение ссылки на хозяина - this )
	 */
	private void unlinkGlue() {
		// Dependencies were created only while attached, so there is nothing to remove otherwise.
		// A null entry in the parent list is skipped.
		if (this.attached && null != glue) {
			DependencyTracker dTracker = getDependencyTracker();

			for (ICanvasObject parent : (List<ICanvasObject>) this.glue.getParents())
				if (parent != null) {
					DependencyTracker pTracker = parent.getDependencyTracker();

					// Both directions are removed: this object's CHILD link to the parent and the
					// parent's PARENT link back to this object.
					dTracker.removeDependency(DependencyType.CHILD, pTracker);
					pTracker.removeDependency(DependencyType.PARENT, dTracker);
				}
			this.glue.detach();
		}
	}

	/**
	 * 1. Устанавливает ссылку на хозяина в глю
	 * 2. Добавление зависимостей между текущим элементом и пращурами
	 */
	private void attachGlue(IGlue glue) {

		// While detached, the glue is neither attached to this owner nor wired; attach calls this
		// again later.
		if (!this.attached)
			return;
		glue.attach(this);

		for (ICanvasObject parent : (List<ICanvasObject>) glue.getParents())
			if (parent != null) {
				DependencyTracker pTracker = parent.getDependencyTracker();

				// Зависимость от парентов (children)
				this.dependencyTracker.addDependency(DependencyType.CHILD, pTracker);
				// Зависимость от нас (parents) для парентов
				pTracker.addDependency(DependencyType.PARENT, this.dependencyTracker);
			}
	}

	public boolean isAttached() {
		return this.attached;
	}

	///////////////////////////////////////////////////////////////////////////
	// Dependencies
	///////////////////////////////////////////////////////////////////////////
	public final DependencyTracker getDependencyTracker() {
		return this.dependencyTracker;
	}

	public void hierarchyInvalidated(DependencyType dependencyType, DependencyTracker invalidatedTracker,
			Object params) {
		// Only SMART and TSMART changes are forwarded, to the T1 proxy found in the owner sheet's
		// transform dictionary. This path dereferences getOwner(), so it needs an attached object.
		if (DependencyType.SMART == dependencyType || DependencyType.TSMART == dependencyType) {
			// Invalidate T1 descendant
			EquippedObject proxy = getOwner().getSheet().getTransformDictionary().lookup(this,
					EquippedObject.Type.T1);
			if (null != proxy)
				proxy.hierarchyInvalidated(dependencyType, invalidatedTracker, params);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// ICanvasObject implementation
	///////////////////////////////////////////////////////////////////////////
	public boolean doesStrictlyDependOn(ICanvasObject other) {
		return this.glue.doesStrictlyDependsOn(other);
	}

	public void visitParents(IHierarchyVisitor visitor) {
		getGlue().visitParents(visitor);
		this.expressions.visitParents(visitor);
	}

	/**
	 * Returns the live ParentList view, which is recomputed from the glue and expressions on each
	 * access.
	 */
	public List getParents() {
		return this.getParents(false);
	}

	public List getParents(boolean obtainFromGlueOnly) {
		if (obtainFromGlueOnly)
			return this.glue.getParents();
		else
			return this.parentList;
	}

	public Class getParentType(int index) {
		return this.parentList.getParentType(index);
	}

	/**
	 * Заменяет элемент в текущем объекте с индексом index
	 */
	public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
		// Example: the glue has 2 parents and expressions exist, so index 3 goes to the
		// expressions as index 1. With no expressions, every index goes to the glue, even one past
		// its size.
		int gluePSize = this.glue.getParents().size(); // getting the number of parents by GLUE
		if (!this.expressions.isEmpty() && index >= gluePSize) { // if there are expressions and index greater than glue's size
			this.expressions.setParent(index - gluePSize, newParent);
		} else {
			this.glue.setParent(index, newParent);
		}
	}

	public final boolean isDirectlyMovable() {
		return this.glue.isMovable();
	}

	public Vector2D move(Vector2D delta) {
		// Movability is decided by the glue, and the glue's move result is returned as is.
		if (!isDirectlyMovable())
			throw new IllegalStateException(
					ResourceHelper.formatMessage("error.object-is-not-directly-movable", this));
		assert this.glue instanceof IMovableGlue
				: "IGlue.isMovable returns 'true', but glue is not instanceof IMovableGlue -- contract violation!";
		return ((IMovableGlue) this.glue).move(delta);
	}

	public final void setVisibility(Visibility visibility) {
		this.visibility = visibility;
		this.invalidate();
	}

	public Visibility getVisibility() {
		return this.visibility;
	}

	public final boolean isValid() {
		// Validates first, so the answer reflects any pending invalidation.
		this.validate();
		return this.valid;
	}

	public final void markInvalid() {
		// Clears valid without adding flags, so it stays false until an invalidation makes
		// validate run recalculate again.
		this.valid = false;
	}

	public final CanvasStyle getStyle() {
		return this.style;
	}

	public void setStyle(CanvasStyle newStyle) {
		assert newStyle != null : "Style can't be null";

		// Passing the current instance is a no-op. Otherwise this object's listener moves from the
		// old style to the new one, and only the PRESENTATION flag is raised.
		if (this.style != newStyle) {
			if (this.style != null)
				this.style.removeChangeListener(BaseCanvasObject.this);

			this.style = newStyle;
			this.style.addChangeListener(BaseCanvasObject.this);

			this.invalidate(InvalidationFlags.PRESENTATION);
		}
	}

	public final CanvasView getModelRestriction() {
		this.validate();
		return this.modelRestriction;
	}

	public final void setModelRestriction(CanvasView newModelRestriction) {
		assert newModelRestriction != null : "ModelRestriction can't be null";

		// Unlike a style change, replacing the model restriction raises every flag. Later change
		// events from it arrive through stateChanged and raise PRESENTATION only.
		if (this.modelRestriction != newModelRestriction) {
			if (this.modelRestriction != null)
				this.modelRestriction.removeChangeListener(BaseCanvasObject.this);

			this.modelRestriction = newModelRestriction;
			this.modelRestriction.addChangeListener(BaseCanvasObject.this);

			this.invalidate();
		}
	}

	public IExpressions getExpressions() {
		return this.expressions;
	}

	@Override
	public String toString() {
		return this.toString(FormatType.STRICT_PLAIN).getText();
	}

	public RichText toString(FormatType formatType) {
		// Only the digits of the uid are kept. Example: uid "pt-12a3" gives "[Name 123]", and an
		// empty uid gives "[Name ]".
		String newName = (null != this.uid)
				? String.format("[%s %s]", this.getName(), this.uid.replaceAll("\\D", ""))
				: this.getName();
		return FormatType.RICH_TEXT == formatType ? TexText.fromPlainText(newName) : new SimpleText(newName);
	}

	public IAnalytics commonAnalytics(Object... parameters) {
		// Validates before asking the glue, so its analytics see recalculated state.
		this.validate();
		return this.glue.analytics();
	}

	///////////////////////////////////////////////////////////////////////////
	//ICanvasObject - Controller related staff
	///////////////////////////////////////////////////////////////////////////
	public final ICanvasObjectFactory getFactory() {
		return this.factory;
	}

	public final SheetController getController() {
		return this.controller;
	}

	///////////////////////////////////////////////////////////////////////////
	// ICanvasObject Invalidation listeners, invalidation notification API
	///////////////////////////////////////////////////////////////////////////
	public final void addStateChangeListener(IObjectStateListener listener) {
		this.stateListeners.addListener(listener);
	}

	public final void removeStateChangeListener(IObjectStateListener listener) {
		this.stateListeners.removeListener(listener);
	}

	private void notifyInvalidated(InvalidationFlags reasons) {
		// State listeners are told first, then the event dispatcher sends a generic change.
		this.stateListeners.fireInvalidated(this, reasons);
		this.eventTarget.dispatchChange(this);
	}

	private void notifyHierarchyChanged() {
		this.stateListeners.fireHierarchyChanged(this);
		this.eventTarget.dispatchChange(this);
	}

	private void notifyUidChanged(String oldUid, String newUid) {
		this.stateListeners.fireUidChanged(this, oldUid, newUid);
		this.eventTarget.dispatchChange(this);
	}

	/**
	 * Indicates whether validation is currently in progress.
	 */
	protected final boolean isValidating() {
		return this.validating;
	}

	public final void invalidate() {
		this.invalidate(InvalidationFlags.ALL);
	}

	public final void invalidate(InvalidationFlags invFlags) {
		// Notifies only when something new is added. Example: a first setComment adds ALL and
		// notifies, and a second one before any validate finds ALL already pending and fires
		// nothing.
		if (!this.isValidating() && !this.invalidations.containsAll(invFlags)) {
			this.invalidations.addAll(invFlags);
			this.notifyInvalidated(invFlags);
		}
	}

	public final void invalidate(String oldUid, String newUid) {
		// Unlike invalidate(flags), this always fires the uid event even when ALL is already
		// pending, except during validation.
		if (!this.isValidating()) {
			this.invalidations.addAll(InvalidationFlags.ALL);
			this.notifyUidChanged(oldUid, newUid);
		}
	}

	public final void invalidateHierarchy() {
		// Always fires hierarchy-changed outside validation, whatever flags are pending.
		if (!this.isValidating()) {
			this.invalidations.addAll(InvalidationFlags.ALL);
			this.notifyHierarchyChanged();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//Invalidation override methods
	///////////////////////////////////////////////////////////////////////////
	public void parentReplaced(ICanvasObject oldParent, ICanvasObject newParent) {
		// Зависимость от парентов (children)
		if (oldParent != null) {
			// Moves the two-way dependency from the old parent's tracker to the new parent's
			// tracker. Either side may be null, so a slot can be filled or emptied.
			DependencyTracker pTracker = oldParent.getDependencyTracker();

			this.dependencyTracker.removeDependency(DependencyType.CHILD, pTracker);
			// Зависимость от нас (parents)
			pTracker.removeDependency(DependencyType.PARENT, this.dependencyTracker);
		}

		if (newParent != null) {
			DependencyTracker newPTracker = newParent.getDependencyTracker();
			// Зависимость от парентов (children)
			this.dependencyTracker.addDependency(DependencyType.CHILD, newPTracker);
			// Зависимость от нас (parents)
			newPTracker.addDependency(DependencyType.PARENT, this.dependencyTracker);
		}

		this.invalidateHierarchy();
	}

	public void stateChanged(ChangeEvent e) {
		// Called for changes from both the style and the model restriction, since this object
		// listens to each.
		this.invalidate(InvalidationFlags.PRESENTATION);
	}

	protected final void validate() {
		// Does nothing during validation or when no flags are pending. The finally block resets
		// validating even if recalculate throws. In that case the flags stay pending, because
		// clear is skipped, and the next getter retries.
		if (!this.isValidating() && !this.invalidations.isEmpty())
			try {
				this.validating = true;

				this.recalculate(this.invalidations);
				this.invalidations.clear();
			} finally {
				this.validating = false;
			}
	}

	protected void recalculate(InvalidationFlags invalidations) {
		// Checks run in this order: attached, glue parents valid, expression parents valid. The
		// first failure leaves valid false and skips all later validation, yet validate still
		// clears the flags afterwards.
		this.valid = this.attached;
		if (!this.valid)
			return;

		assert this.glue != null : "Glue can't be null in recalculate";

		this.valid = this.glue.isParentsValid();
		if (!this.valid)
			return;

		if (!this.expressions.isEmpty()) {
			this.valid = this.expressions.isParentsValid();
			if (!this.valid)
				return;

			this.expressions.validate();
		}

		// The glue is validated last, with the flags gathered since the previous validate.
		this.glue.validate(invalidations);
	}

	//////////////////////////////////////////////////////////////////////////
	// Serialization implementation
	//////////////////////////////////////////////////////////////////////////
	public void save(StorageWriteNode data) throws StorageException {
		// Each key here is read back by the storage constructor. The style is written
		// unconditionally, so loading expects it.
		data.createChild("uid").setString(this.uid);
		data.createChild("z-order").setInt(this.zOrder);
		data.createChild("visibility").put(this.visibility);
		data.createChild("style").put(this.style);

		// The default restriction is omitted, and the loader supplies it again from the registry.
		if (!RestrictionRegistry.getInstance().isDefault(this.modelRestriction))
			data.createChild("model-restriction").put(this.modelRestriction);

		data.createChild("glue").put(this.glue);
		data.createChild("tooltip").setString(this.tooltip);
		data.createChild("show-default-tooltip").setBoolean(this.showDefaultTooltip);
		data.createChild("comment").setString(this.comment);

		this.expressions.save(data.createChild("expressions"));

		this.eventTarget.save(data.createChild("listeners"));
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public final EventDispatcher getEventTarget() {
		return this.eventTarget;
	}

	/**
	 * Ordered property expressions of the owner. Each is attached while the owner is attached, and
	 * add, remove and clear trigger invalidateHierarchy because they change the owner's parent
	 * list.
	 */
	public final class ExpressionList implements IExpressions {
		private final List list = new ArrayList(2);

		public int size() {
			return this.list.size();
		}

		public void add(IPropertyExpression expression) {
			// Duplicates, judged by List.contains, are ignored silently. A new expression is
			// attached only if the owner is attached already.
			if (!this.list.contains(expression)) {
				if (BaseCanvasObject.this.attached)
					expression.attach(BaseCanvasObject.this);

				this.list.add(expression);
				BaseCanvasObject.this.invalidateHierarchy();
			}
		}

		public ICanvasObject getOwner() {
			return BaseCanvasObject.this;
		}

		public void remove(IPropertyExpression expression) {
			// Removing an absent expression throws. The expression is detached before it leaves
			// the list.
			if (!this.list.contains(expression))
				throw new IllegalArgumentException("Can't remove expression not in list");

			expression.detach();
			this.list.remove(expression);
			BaseCanvasObject.this.invalidateHierarchy();

		}

		public List getExpressions() {
			return Collections.unmodifiableList(this.list);
		}

		/**
		 * Matches the name exactly, without the "->" normalization of the one-argument overload.
		 * With createNew, a missing entry is added as a new ExpressionProperty and its script is
		 * returned.
		 */
		public ScriptSource getExpression(String propertyName, boolean createNew) {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				if (propertyName.equals(expression.getPropertyName()))
					return expression.getExpression();
			}
			if (createNew) {
				ExpressionProperty property = new ExpressionProperty(propertyName);
				this.add(property);
				return property.getExpression();
			}
			return null;
		}

		public ScriptSource getExpression(String propertyName) {
			// Normalizes the name, so "a->b " is looked up as "a.b".
			propertyName = propertyName.replaceAll("->", ".").trim();
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				if (propertyName.equals(expression.getPropertyName()))
					return expression.getExpression();
			}
			return null;
		}

		public void setExpression(String propertyName, ScriptSource expression) {
			propertyName = propertyName.replaceAll("->", ".").trim();
			// A null script removes an existing entry and adds nothing; a non-null one replaces
			// the script of the entry or adds a new entry.
			boolean new_expr = expression != null;
			for (Object aList : this.list) {
				IPropertyExpression property = (IPropertyExpression) aList;
				if (propertyName.equals(property.getPropertyName())) {
					if (!new_expr)
						this.remove(property);
					else
						property.setExpression(expression);
					// Returning straight after remove keeps the loop from advancing over the list
					// it just changed, which would raise ConcurrentModificationException.
					return;
				}
			}
			if (new_expr) {
				this.add(new ExpressionProperty(propertyName, expression));
			}
		}

		public void setExpression(String propertyName, String expression) {
			propertyName = propertyName.replaceAll("->", ".").trim();
			ScriptSource source = ScriptSource.ofScript(expression);
			// A null result from ScriptSource.ofScript is treated like a null script and removes
			// the entry.
			boolean new_expr = source != null;
			for (Object aList : this.list) {
				IPropertyExpression property = (IPropertyExpression) aList;
				if (propertyName.equals(property.getPropertyName())) {
					if (!new_expr)
						this.remove(property);
					else
						property.setExpression(source);
					return;
				}
			}
			if (new_expr) {
				this.add(new ExpressionProperty(propertyName, source));
			}
		}

		/**
		 * Exact-name match without normalization; only the first match is removed, and an absent
		 * name is a no-op.
		 */
		public void clear(String propertyName) {
			for (Object aList : this.list) {
				IPropertyExpression property = (IPropertyExpression) aList;
				if (propertyName.equals(property.getPropertyName())) {
					this.remove(property);
					return;
				}
			}
		}

		/**
		 * Detaches every expression before emptying the list, and fires hierarchy-changed even
		 * when the list was already empty.
		 */
		public void clear() {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				expression.detach();
			}
			this.list.clear();
			BaseCanvasObject.this.invalidateHierarchy();
		}

		public void attach(ICanvasObject owner) {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				expression.attach(owner);
			}
		}

		public void detach() {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				expression.detach();
			}
		}

		private boolean isEmpty() {
			return this.list.isEmpty();
		}

		protected void visitParents(IHierarchyVisitor visitor) {
			if (this.list.isEmpty())
				return;
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				expression.visitParents(visitor);
			}
		}

		protected boolean isParentsValid() {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				if (!expression.isParentsValid())
					return false;
			}
			return true;
		}

		/**
		 * Walks the expressions subtracting each one's parent count. Example: counts 2 and 3 with
		 * index 3 gives the second expression index 1. An index past the total changes nothing and
		 * raises no error.
		 */
		public void setParent(int index, ICanvasObject newParent) {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				List parents = expression.getParents();
				if (index < parents.size()) {
					expression.setParent(index, newParent);
					return;
				}
				index -= parents.size();
			}
		}

		protected void validate() {
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				expression.validate();
			}
		}

		protected Iterator iterator() {
			return this.list.iterator();
		}

		/**
		 * Uses the same walk as setParent, but throws when the index exceeds the total; the
		 * message shows the remaining offset.
		 */
		public Class getParentType(int index) {
			int size = this.list.size();
			for (int i = 0; i < size; i++) {
				IPropertyExpression expression = (IPropertyExpression) this.list.get(i);
				List parents = expression.getParents();
				if (index < parents.size())
					return expression.getParentType(index);
				index -= parents.size();
			}
			throw new IllegalArgumentException("Too big index (" + index + ") then size = " + size); //$NON-NLS-1$ //$NON-NLS-2$
		}

		protected void save(StorageWriteNode data) throws StorageException {
			data.put(this.list);
		}

		protected void load(StorageReadNode data) throws StorageException {
			// Entries are appended without the duplicate check or attach that add performs.
			// Hierarchy-changed fires once per loaded expression.
			for (Object expression : (List) data.getObjectOrDefault(Collections.EMPTY_LIST)) {
				this.list.add((IPropertyExpression) expression);
				BaseCanvasObject.this.invalidateHierarchy();
			}
		}

		@Override
		public String toString() {
			if (this.isEmpty())
				return "{}"; //$NON-NLS-1$
			final StringBuilder tmp = new StringBuilder();
			tmp.append("{"); //$NON-NLS-1$
			for (Object aList : this.list) {
				IPropertyExpression expression = (IPropertyExpression) aList;
				tmp.append(expression).append("; "); //$NON-NLS-1$
			}
			// Drops the trailing "; ", so two entries print as "{a; b}".
			tmp.setLength(tmp.length() - "; ".length()); //$NON-NLS-1$
			tmp.append("}"); //$NON-NLS-1$
			return tmp.toString();
		}
	}

	/**
	 * Read-only view, because AbstractList's set and add are not overridden, over the glue's
	 * parents followed by each expression's parents. Nothing is cached, so every call reads the
	 * current glue and list.
	 */
	private class ParentList extends AbstractList {
		public Class getParentType(int index) {
			if (index < BaseCanvasObject.this.glue.getParents().size())
				return BaseCanvasObject.this.glue.getParentType(index);
			else {
				index -= BaseCanvasObject.this.glue.getParents().size();
				return BaseCanvasObject.this.expressions.getParentType(index);
			}
		}

		@Override
		public ICanvasObject get(int index) {
			// Example: the glue has 2 parents and the expressions have 1 and 2, so index 4 becomes
			// 2, the first expression's single parent is skipped leaving 1, and the second
			// expression's parent 1 is returned.
			if (index < BaseCanvasObject.this.glue.getParents().size())
				return (ICanvasObject) BaseCanvasObject.this.glue.getParents().get(index);
			else {
				index -= BaseCanvasObject.this.glue.getParents().size();

				for (Iterator it = BaseCanvasObject.this.expressions.iterator(); it.hasNext();) {
					IPropertyExpression expression = (IPropertyExpression) it.next();
					List parents = expression.getParents();
					if (index < parents.size())
						return (ICanvasObject) parents.get(index);
					else
						index -= parents.size();
				}

				throw new ArrayIndexOutOfBoundsException("Too big index :" + index + " then size = " + this.size());
			}
		}

		@Override
		public int size() {
			// Total is the glue's parent count plus every expression's parent count; this must
			// stay in step with get and iterator.
			int i = BaseCanvasObject.this.glue.getParents().size();
			//TODO change to helper method to avoid condition "expression is not empty"
			if (!BaseCanvasObject.this.expressions.isEmpty()) {
				for (Iterator it = BaseCanvasObject.this.expressions.iterator(); it.hasNext();) {
					IPropertyExpression p = (IPropertyExpression) it.next();
					i += p.getParents().size();
				}
			}

			return i;
		}

		@Override
		public Iterator iterator() {
			// Chains iterators in the same order that get uses; with no expressions the glue's own
			// iterator is returned directly.
			if (!BaseCanvasObject.this.expressions.isEmpty()) {
				ChainedIterator i = new ChainedIterator();
				i.add(BaseCanvasObject.this.glue.getParents().iterator());

				for (Iterator it = BaseCanvasObject.this.expressions.iterator(); it.hasNext();) {
					IPropertyExpression p = (IPropertyExpression) it.next();
					i.add(p.getParents().iterator());
				}

				return i;
			} else
				return BaseCanvasObject.this.glue.getParents().iterator();
		}
	}
}
