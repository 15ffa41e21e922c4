/*
 * Glue that makes its owning AreaGlue the result of a constructive-area operation over two or more
 * area objects. The operands are kept in a list and registered as parents in the same order, so
 * parent index i always names objects[i]; getParentType, setParent and analytics rely on that.
 * validate computes the operation from the operands' current areas and pushes the result into the
 * owner. Substitution and setParent keep the list and the parent list in step, and save writes the
 * operands and the operation.
 */
package rus.sketchpad.model.impl.geom.cag;

import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.IAreaObject;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;

public class CagOperationGlue extends MovableCanvasObject {
	private final List objects = new ArrayList();
	private final CAGOperation operation;


	public CagOperationGlue(final Collection objects, final CAGOperation operation) {
		super(AreaComponent.CAG_GLUE_TYPE_ID, false);

		this.operation = operation;
		// The operation is assigned before the check; two operands is the smallest accepted count,
		// and fewer throws before any parent is registered.
		if (objects.size() < 2) {
			throw new IllegalArgumentException("It should be more then 2 objects");
		}
		this.objects.addAll(objects);
		for (Object object : objects) {
			addParent((IAreaObject) object);
		}
	}

	public CagOperationGlue(StorageReadNode node) throws StorageException {
		super(node, AreaComponent.CAG_GLUE_TYPE_ID, false);

		// This path takes the stored operand list as it is, with no count check.
		@SuppressWarnings("unchecked")
		List objects = (List) node.getChild("objects").getObject();
		operation = (CAGOperation) node.getChild("operation").getObject();

		this.objects.addAll(objects);
		for (Object object : this.objects) {
			addParent((IAreaObject) object);
		}
	}

	@Override
	public Class getParentType(final int index) {
		// Every valid index has the same parent type; out of range throws.
		if (index < 0 || index >= objects.size()) {
			throw new IllegalArgumentException("Index should be < " + objects.size() + " but got " + index);
		}
		return IAreaObject.class;
	}

	@Override
	public void validate(final InvalidationFlags invalidationFlags) {
		// Operand areas are gathered in list order, so for a subtraction the first operand is the
		// one reduced.
		List list = new ArrayList(objects.size());
		for (Object object : objects) {
			IAreaObject area = (IAreaObject) object;
			list.add(area.area());
		}
		final Area area = operation.compute(list);
		((AreaGlue) getOwner()).setArea(area);
	}

	@Override
	public IAnalytics analytics() {
		// One argument slot per operand. A bound argument replaces that operand's current area:
		// with three operands and only slot 1 set, the call uses operand 0's area, argument 1 and
		// operand 2's area.
		return new FunctionCall(objects.size()) {
			@Override
			@SuppressWarnings("unchecked")
			public Area compute() {
				final int size = objects.size();
				final List list = new ArrayList(size);
				for (int i = 0; i < size; i++) {
					if (isArgumentSet(i)) {
						list.add((Area) get(i));
					} else {
						IAreaObject area = (IAreaObject) objects.get(i);
						list.add(area.area());
					}
				}
				return operation.compute(list);
			}
		};
	}

	public boolean doesStrictlyDependsOn(final ICanvasObject object) {
		if (!objects.isEmpty()) {
			for (Object param : objects) {
				IAreaObject parameter = (IAreaObject) param;
				// True when the object is an operand or any operand depends on it, checked through
				// each operand's own dependencies.
				if (parameter == object || parameter.doesStrictlyDependOn(object)) {
					return true;
				}
			}
		}
		return false;
	}

	public void visitParents(final IHierarchyVisitor visitor) {
		if (!objects.isEmpty()) {
			for (Object param : objects) {
				visitor.visit((IAreaObject) param);
			}
		}
	}

	/**
	 * An empty list counts as valid, since no operand fails.
	 */
	public boolean isParentsValid() {
		for (Object object : objects) {
			IAreaObject areaObject = (IAreaObject) object;
			if (!areaObject.isValid()) {
				return false;
			}
		}

		return true;
	}

	public CAGOperation getOperation() {
		return operation;
	}

	public boolean substitute(final ICanvasObject oldObject, final ICanvasObject newObject) throws SubstituteException {
		if (!canSubstitute(oldObject, newObject)) {
			return false;
		}
		final IAreaObject area = (IAreaObject) newObject;
		// The position is taken before the parent list changes, so the new operand goes into the
		// old one's place.
		final int index = objects.indexOf(oldObject);
		// The base parent list and its listener follow, so the hierarchy names the operands used.
		substituteParent(oldObject, newObject);
		objects.set(index, area);
		((AreaGlue) getOwner()).parentReplaced(oldObject, newObject);
		return true;
	}

	/**
	 * Keeps the operands in step with the parent list, which the owner's substitute changes
	 * through here.
	 */
	@Override
	public void setParent(final int index, final ICanvasObject parent) throws SubstituteException {
		// If the base call throws SubstituteException, the operand list is left unchanged.
		super.setParent(index, parent);
		objects.set(index, parent);
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);

		// The list is stored as one child and read back whole by the storage constructor.
		node.createChild("objects").put(objects);
		node.createChild("operation").put(operation);
	}

	/**
	 * Movement passes to every operand unchanged.
	 */
	public Vector2D transferMovement(final int index, final Vector2D movement) {
		return movement;
	}
}
