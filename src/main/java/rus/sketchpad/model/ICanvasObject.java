package rus.sketchpad.model;

import java.beans.PropertyVetoException;
import java.util.List;

import event.EventTargetHolder;
import richtext.RichText;
import rus.sketchpad.control.SheetController;
import rus.sketchpad.model.dependencies.DependencyTrackable;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.view.CanvasStyle;
import rus.sketchpad.view.CanvasView;

/**
 * An object of a sheet: it lives in a frame, takes its geometry from a glue and its parents,
 * and is stored, styled and controlled.
 */
public interface ICanvasObject extends Storable, DependencyTrackable, EventTargetHolder {

	public void attach(IFrame owner);

	public void detach();

	public boolean isAttached();

	public IFrame getOwner();

	public String getName();

	public String getComment();

	public void setComment(String comment);

	public String getTooltip();

	public void setTooltip(String tooltip);

	public boolean isShowDefaultTooltip();

	public void setShowDefaultTooltip(boolean showDefaultTooltip);

	public String getUid();

	public void setUid(String uid) throws PropertyVetoException;

	public int getZOrder();

	public void setZOrder(int z);

	public IGlue getGlue();

	public void setGlue(IGlue glue);

	public boolean doesStrictlyDependOn(ICanvasObject other);

	/** same as doesStrictlyDependOn(ICanvasObject) */
	public default boolean isDepends(ICanvasObject other) {
		return doesStrictlyDependOn(other);
	}

	public void visitParents(IHierarchyVisitor visitor);

	/** glue parents followed by the parents of the expressions */
	public List getParents();

	/**
	 * true limits the list to the glue parents and leaves out those of the expressions.
	 */
	public List getParents(boolean obtainFromGlueOnly);

	public Class getParentType(int index);

	public void setParent(int index, ICanvasObject newParent) throws SubstituteException;

	public void parentReplaced(ICanvasObject oldParent, ICanvasObject newParent);

	/**
	 * Puts newParent in every parent slot (of the glue and of the expressions) that holds
	 * oldParent.
	 */
	public default void substitute(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException {
		// Indices of getParents() are used as setParent slots, so the glue parents come first,
		// then those of the expressions.
		List parents = getParents();
		for (int i = 0; i < parents.size(); i++) {
			// Identity comparison, and every matching slot is replaced, not just the first. A
			// failing setParent stops the loop with the earlier slots already changed.
			if (parents.get(i) == oldParent)
				setParent(i, newParent);
		}
	}

	public boolean isDirectlyMovable();

	/** @return the shift actually done */
	public Vector2D move(Vector2D delta);

	public Visibility getVisibility();

	public void setVisibility(Visibility visibility);

	public boolean isValid();

	public void markInvalid();

	public CanvasStyle getStyle();

	public void setStyle(CanvasStyle style);

	public CanvasView getModelRestriction();

	public void setModelRestriction(CanvasView modelRestriction);

	public IExpressions getExpressions();

	public RichText toString(FormatType formatType);

	public IAnalytics commonAnalytics(Object... parameters);

	public ICanvasObjectFactory getFactory();

	public SheetController getController();

	public void addStateChangeListener(IObjectStateListener listener);

	public void removeStateChangeListener(IObjectStateListener listener);

	public void invalidate();

	public void invalidate(InvalidationFlags flags);

	/**
	 * Called after a uid change, with both the old and the new uid.
	 */
	public void invalidate(String oldUid, String newUid);

	public void invalidateHierarchy();
}
