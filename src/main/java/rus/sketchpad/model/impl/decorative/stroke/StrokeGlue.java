/*
 * Attaches a DecorativeStroke to a parametric curve, keeping that curve as its only parent and the
 * curve parameter where the stroke sits. It cannot be moved on its own and has no movement
 * parents, so it only follows its curve. Changes to the location or the parent are pushed to the
 * owning stroke, and attaching copies the location in, because the stroke keeps it only as a
 * transient field. The curve and location are persisted here, with a fallback child name when
 * loading.
 */
package rus.sketchpad.model.impl.decorative.stroke;

import java.util.Collections;
import java.util.List;

import app.canvas.factory.MovableCanvasObject;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class StrokeGlue extends MovableCanvasObject {

	private IParametricCurveObject decoratedCurve;
	private double originLocation;

	public StrokeGlue(IParametricCurveObject decoratedCurve, double originLocation) {
		super("stroke-glue:line-segment");
		this.decoratedCurve = decoratedCurve;
		this.originLocation = originLocation;

		// Registering the curve as parent lets hierarchy invalidation reach this glue when the
		// curve changes.
		addParent(decoratedCurve);
	}

	public StrokeGlue(StorageReadNode node) throws StorageException {
		super(node, "stroke-glue:line-segment");

        //Previous natures had different child node names, so look for the current one first and then for the previous ones
        try {
            decoratedCurve = (IParametricCurveObject) node.getChild("decorated-curve").getObject();
        } catch (StorageException e) {
            // Tried only when "decorated-curve" is missing; if neither node exists, that second
            // lookup's exception propagates.
            decoratedCurve = (IParametricCurveObject) node.getChild("otrezok").getObject();
        }
        // Missing location defaults to the parameter 0.5.
        originLocation = node.getChild("located-at").getDoubleOrDefault(0.5);

		addParent(decoratedCurve);
	}

    @Override
    public void save(StorageWriteNode node) throws StorageException {
        super.save(node);

        // Always written under the current node name, so a document loaded via the fallback name
        // is saved with the new one.
        node.createChild("decorated-curve").put(decoratedCurve);
        node.createChild("located-at").setDouble(originLocation);
    }

	public Class getParentType(int n) {
		// Any index other than 0 is rejected.
		if (0 != n) throw new IndexOutOfBoundsException("Strokes have only a single parent.");
		return IParametricCurveObject.class;
	}

	/**
	 * Nothing to recompute: the glue only holds a reference and a number.
	 */
	public void validate(InvalidationFlags flags) {
		//do nothing
	}

	public boolean doesStrictlyDependsOn(ICanvasObject object) {
		// True for the curve itself or anything the curve depends on.
		return decoratedCurve == object || decoratedCurve.doesStrictlyDependOn(object);
	}

	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(decoratedCurve);
	}

	public boolean isParentsValid() {
		return decoratedCurve.isValid();
	}

	@Override
	public boolean canMoveByOwn(ICanvasObject obj, Vector2D move) {
		// Position comes entirely from the curve, so no movement is accepted and no parents are
		// offered for moving.
		return false;
	}

	@Override
	public List getMovementParents(ICanvasObject obj) {
		return Collections.EMPTY_LIST;
	}

	public void setParent(int n, ICanvasObject to) throws SubstituteException {
		// The old parent is read before the replacement so the owner can be told which object was
		// swapped.
		ICanvasObject was = parentList().get(n);

        super.replaceParent(n, to);
		// The field is re-read from the parent list so it stays the same object as the registered
		// parent; the owner is then told of the old and new parent.
		decoratedCurve = (IParametricCurveObject)parentList().get(0);

        ((DecorativeStroke)getOwner()).parentReplaced(was, to);
    }

	public double getOriginLocation() {
		return originLocation;
	}

	public void setOriginLocation(double originLocation) {
		// Kept here for saving and also pushed to the owning stroke, which does not persist it.
		this.originLocation = originLocation;
		((DecorativeStroke)getOwner()).setOriginLocation(originLocation);
	}

	public void attach(DecorativeStroke obj) {
		super.attach(obj);
		// The stroke's location is transient, so it is filled from the glue on every attach.
		obj.setOriginLocation(originLocation);
	}

	@Override
	public void attach(ICanvasObject obj) {
		// Any object other than a DecorativeStroke fails the cast with ClassCastException.
		attach((DecorativeStroke) obj);
	}

	@Override
	public void setParent(int n, Object to) throws SubstituteException {
		// Non-canvas objects fail the cast with ClassCastException.
		setParent(n, (ICanvasObject) to);
	}

	@Override
	public void attach(Object obj) {
		// Same cast rule as the ICanvasObject overload.
		attach((DecorativeStroke) obj);
	}
}
