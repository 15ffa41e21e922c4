/*
 * Binds a transformation component to the translation that carries a first point onto a second.
 * validate recomputes the owner's transform, but only when math is invalidated. The TeX label
 * depends on uids rather than positions, so it is refreshed separately on attach, on uid change
 * and on parent replacement. analytics builds the same translation on demand, and a call argument
 * can override either point. The points are parents 0 and 1, and setParent keeps the fields in
 * step with the parent list.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import richtext.RichText;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;
import app.colors.TexText;

public class TranslationTwoPointsGlue extends AbstractGlue2 implements TranslateGlue {

	/**
	 * Parent 0, the start of the translation vector.
	 */
	protected IPointObject firstPoint;
	/**
	 * Parent 1, the end of the translation vector.
	 */
	protected IPointObject secondPoint;

	public TranslationTwoPointsGlue(
			IPointObject firstPoint,
			IPointObject secondPoint) {
		super(TransformationFactory2.TRANSLATION_TWO_POINTS_GLUE_TYPE_ID);
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
		registerParent(this.firstPoint);
		registerParent(this.secondPoint);
	}

	public TranslationTwoPointsGlue(StorageReadNode reader)
			throws StorageException {
		super(reader, TransformationFactory2.TRANSLATION_TWO_POINTS_GLUE_TYPE_ID);
		firstPoint =
				(IPointObject) reader.getChild("first-point")
						.getObject();
		secondPoint =
				(IPointObject) reader.getChild("second-point")
						.getObject();
		registerParent(firstPoint);
		registerParent(secondPoint);
	}


	public Class getParentType(int index) {
		if (index < 2) {
			return IPointObject.class;
		}
		else {
			throw new IllegalArgumentException(
					"Index should be < 2 but got " + index);
		}
	}

	public void attach(ICanvasObject owner) {
		super.attach(owner);
		// The label needs an owner, so it is first written here, once the superclass has attached
		// one.
		updateText();
	}

	public void validate(InvalidationFlags reason) {
		TransformationComponent transformationComponent = (TransformationComponent) getOwner();
		if (reason.intersects(InvalidationFlags.MATH)) {
			Vector2D from = firstPoint.getVector();
			Vector2D to =
					secondPoint.getVector();
			// The shift is second minus first: from (1, 2) to (4, 6) it is (3, 4).
			Vector2D translate = to.diff(from);
			AffineTransform transform = transformationComponent.getTransform();
			transform.setToTranslation(translate.x, translate.y);
			transformationComponent.setTransform(transform);

		}
	}

	@Override
	public void objectUidChanged(ICanvasObject object, String oldUid, String newUid) {
		// uids appear in the label, so it is rebuilt after the superclass has handled the change.
		super.objectUidChanged(object, oldUid, newUid);
		updateText();
	}

	private void updateText() {
		TransformationComponent transformationComponent = (TransformationComponent) getOwner();
		// No label is written while either point is still null.
		if (firstPoint != null && secondPoint != null) {
			String first_point_uid = TexText.escapeTex(firstPoint.getUid());
			String second_point_uid = TexText.escapeTex(secondPoint.getUid());
			RichText text = RichText.create(TextMode.TEX,
					String.format("\\begin{document}$T_{\\ref{%s}\\ref{%s}}$\\end{document}",
							first_point_uid,
							second_point_uid));

			transformationComponent.setText(text);
		}
	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall(2) {

			@Override
			public TransformedShape compute() {
				Vector2D from;
				boolean hasFirstCoord = isArgumentSet(
						0);
				// Each argument overrides its own point, so a call may set one point, both or
				// neither.
				if (hasFirstCoord) {
					from = (Vector2D) get(0);
				}
				else {
					from = firstPoint.getVector();
				}
				Vector2D to;
				boolean hasSecondCoord = isArgumentSet(
						1);
				if (hasSecondCoord) {
					to = (Vector2D) get(1);
				}
				else {
					to = secondPoint.getVector();
				}
				Vector2D translate = to.diff(from);
				AffineTransform transform = new AffineTransform();
				transform.setToTranslation(translate.x, translate.y);

				return new TransformedShape((TransformationComponent) getOwner(), transform);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject object) {
		// Identity is checked first, and the null guards let a partly set glue answer without a
		// NullPointerException.
		return firstPoint == object ||
				secondPoint == object ||
				(
						firstPoint != null && firstPoint.doesStrictlyDependOn(object)) ||
				(
						secondPoint != null && secondPoint.doesStrictlyDependOn(object));
	}

	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(firstPoint);
		visitor.visit(secondPoint);
	}

	public boolean isParentsValid() {
		// Returns false while either point is unset.
		return firstPoint != null && secondPoint != null && firstPoint.isValid() &&
				secondPoint.isValid();
	}

	public Vector2D transferMovement(int parentIndex, Vector2D movement) {
		return Vector2D.ZERO;
	}

	@Override
	public void setParent(int index, ICanvasObject parent) throws
			SubstituteException {
		// The superclass swaps the list entry and returns the previous parent, which the owner is
		// told about below.
		ICanvasObject old = super.replaceParent(index, parent);
		switch (index) {
			case 0:
				firstPoint = (IPointObject) parent;
				break;
			case 1:
				secondPoint = (IPointObject) parent;
				break;
			default:
				throw new IllegalArgumentException("Illegal index:" + index);
		}
		// The label is refreshed before the owner is told, so it already shows the new uid.
		updateText();
		((TransformationComponent) getOwner()).parentReplaced(old, parent);

	}


	public Vector2D move(Vector2D newOrigin) {
		((TransformationComponent) getOwner()).shiftLocation(newOrigin);
		return newOrigin;
	}


	@Override
	public void save(StorageWriteNode writer) throws StorageException {
		super.save(writer);
		// These keys match the storage constructor, which registers the points back in the same
		// order.
		writer.createChild("first-point").put(firstPoint);
		writer.createChild("second-point").put(secondPoint);
	}

	public IPointObject getFirstPoint() {
		return firstPoint;
	}

	public void setFirstPoint(IPointObject firstPoint) {
		setParent(0, firstPoint);
	}

	public IPointObject getSecondPoint() {
		return secondPoint;
	}

	public void setSecondPoint(IPointObject secondPoint) {
		setParent(1, secondPoint);
	}
}
