/*
 * Makes a TransformationComponent a rotation about a fixed Vector2D center by the angle at
 * angleCenterPoint between firstPoint and secondPoint. The three point objects are parents in the
 * order first (0), angle center (1), second (2), and setParent keeps the fields mirroring that
 * list by reassigning all three after a replacement. The rotation center is a plain value, not a
 * parent, so setRotationCenter invalidates directly. validate recomputes the transform only when
 * math is invalidated but rebuilds the caption every time; analytics computes a separate transform
 * with per-point argument overrides.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.colors.TexText;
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

public class RotationFourPointsGlue2 extends AbstractGlue2<TransformationComponent> implements RotateGlue<TransformationComponent> {
	private IPointObject angleCenterPoint;
	private IPointObject firstPoint;
	private IPointObject secondPoint;
	private Vector2D rotationCenter;

	public RotationFourPointsGlue2(IPointObject firstPoint, IPointObject secondPoint, IPointObject angleCenterPoint, Vector2D rotationCenter_) {
		super("transformation-glue:rotation-3-points");
		this.firstPoint = firstPoint;
		this.angleCenterPoint = angleCenterPoint;
		this.secondPoint = secondPoint;
		this.rotationCenter = rotationCenter_;
		// This order fixes the parent indices that setParent and the point setters rely on.
		addParent(firstPoint);
		addParent(angleCenterPoint);
		addParent(secondPoint);
	}

	public RotationFourPointsGlue2(StorageReadNode node) throws StorageException {
		// The glue type string here matches the one the other constructor passes.
		super(node, "transformation-glue:rotation-3-points");
		firstPoint = (IPointObject) node.getChild("first-point").getObject();
		angleCenterPoint = (IPointObject) node.getChild("center-point").getObject();
		secondPoint = (IPointObject) node.getChild("second-point").getObject();
		// Uses the same keys as save, and adds the parents in the same order as the other
		// constructor.
		rotationCenter = (Vector2D) node.getChild("rotation-center").getObject();
		addParent(firstPoint);
		addParent(angleCenterPoint);
		addParent(secondPoint);
	}

	public Class getParentType(int index) {
		// Indices 0 to 2 are the three points; any larger index throws.
		if (index < 3) {
			return IPointObject.class;
		}
		throw new IllegalArgumentException("Index should be < 4 but got " + index);
	}

	public void validate(InvalidationFlags invalidationFlags) {
		TransformationComponent owner = getOwner();
		// The transform is rebuilt only when the MATH flag is among the invalidation flags;
		// otherwise the owner keeps its previous transform and only the caption below is
		// refreshed.
		if (invalidationFlags.intersects(InvalidationFlags.MATH)) {
			Vector2D firstPointVector = firstPoint.getVector();
			Vector2D angleCenterPointVector = angleCenterPoint.getVector();
			Vector2D secondPointVector = secondPoint.getVector();
			Vector2D firstAngleVector = firstPointVector.diff(angleCenterPointVector);
			double firstAngle = firstAngleVector.phi();
			Vector2D secondAngleVector = secondPointVector.diff(angleCenterPointVector);
			double secondAngle = secondAngleVector.phi();
			// The angle is the phi of secondPoint − angleCenterPoint minus the phi of firstPoint −
			// angleCenterPoint, so swapping the first and second points reverses its sign.
			double angle = secondAngle - firstAngle;
			AffineTransform affineTransform = owner.getTransform();
			// setToRotation replaces any previous contents, so the transform does not accumulate,
			// and it rotates about rotationCenter, not about angleCenterPoint.
			affineTransform.setToRotation(angle, rotationCenter.x, rotationCenter.y);
			owner.setTransform(affineTransform);
		}

		// The caption lists the three points in first, angle center, second order, each as a \ref
		// to its escaped uid, under the rotation center shown to one decimal.
		String pointNames = "\\ref{" + TexText.escapeTex(firstPoint.getUid()) + "}\\ref{" + TexText.escapeTex(angleCenterPoint.getUid()) + "}\\ref{" + TexText.escapeTex(secondPoint.getUid()) + "}";
		String text = String.format("$R_{\\left(%.1f; %.1f\\right)}^{%s}$", rotationCenter.x, rotationCenter.y, pointNames);
		owner.setText(RichText.create(TextMode.TEX, String.format("\\begin{document}%s\\end{document}", text)));
	}

	public IAnalytics analytics() {
		return new FunctionCall(3) {
			@Override
			public TransformedShape compute() {
				// Argument slots 0, 1 and 2 override first, angle center and second, in parent
				// order. Unset slots fall back to the live locations, and a fresh transform leaves
				// the owner's transform untouched.
				Vector2D firstPointVector = isArgumentSet(0) ? (Vector2D) get(0) : firstPoint.getVector();
				Vector2D angleCenterPointVector = isArgumentSet(1) ? (Vector2D) get(1) : angleCenterPoint.getVector();
				Vector2D secondPointVector = isArgumentSet(2) ? (Vector2D) get(2) : secondPoint.getVector();
				Vector2D firstAngleVector = firstPointVector.diff(angleCenterPointVector);
				double firstAngle = firstAngleVector.phi();
				Vector2D secondAngleVector = secondPointVector.diff(angleCenterPointVector);
				double secondAngle = secondAngleVector.phi();
				double angle = secondAngle - firstAngle;
				AffineTransform affineTransform = new AffineTransform();
				affineTransform.setToRotation(angle, rotationCenter.x, rotationCenter.y);
				return new TransformedShape(RotationFourPointsGlue2.this.getOwner(), affineTransform);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
		// True for any of the three points or anything they depend on; rotationCenter is a value
		// and never counts.
		return (angleCenterPoint == iCanvasObject) || angleCenterPoint.doesStrictlyDependOn(iCanvasObject) || (firstPoint == iCanvasObject) || firstPoint.doesStrictlyDependOn(iCanvasObject)
			|| (secondPoint == iCanvasObject) || secondPoint.doesStrictlyDependOn(iCanvasObject);
	}

	public void visitParents(IHierarchyVisitor iHierarchyVisitor) {
		iHierarchyVisitor.visit(angleCenterPoint);
		iHierarchyVisitor.visit(firstPoint);
		iHierarchyVisitor.visit(secondPoint);
	}

	public boolean isParentsValid() {
		return angleCenterPoint.isValid() && firstPoint.isValid() && secondPoint.isValid();
	}

	public Vector2D transferMovement(int index, Vector2D iVector2D) {
		return Vector2D.ZERO;
	}

	public void setParent(int index, ICanvasObject parent) throws SubstituteException {
		ICanvasObject oldParent = getParents().get(index);
		// All three fields are re-read after the replacement so they match the list whichever
		// index changed; then the owner is notified.
		super.replaceParentAt(index, parent);
		firstPoint = (IPointObject) getParents().get(0);
		angleCenterPoint = (IPointObject) getParents().get(1);
		secondPoint = (IPointObject) getParents().get(2);
		getOwner().parentReplaced(oldParent, parent);
	}

	public Vector2D move(Vector2D iVector2D) {
		getOwner().shiftLocation(iVector2D);
		return iVector2D;
	}

	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("first-point").put(firstPoint);
		node.createChild("center-point").put(angleCenterPoint);
		node.createChild("second-point").put(secondPoint);
		node.createChild("rotation-center").put(rotationCenter);
	}

	public IPointObject getAngleCenterPoint() {
		return angleCenterPoint;
	}

	public void setAngleCenterPoint(IPointObject aPoint2) {
		// Index 1 is the angle center in the parent order set by the constructors.
		setParent(1, aPoint2);
	}

	public IPointObject getFirstPoint() {
		return firstPoint;
	}

	public void setFirstPoint(IPointObject point1) {
		setParent(0, point1);
	}

	public IPointObject getSecondPoint() {
		return secondPoint;
	}

	public void setSecondPoint(IPointObject aPoint3) {
		setParent(2, aPoint3);
	}

	public Vector2D getRotationCenter() {
		return rotationCenter;
	}

	public void setRotationCenter(Vector2D rotationCenter) {
		// Because the rotation center is a stored value rather than a parent, this setter calls
		// invalidate itself.
		this.rotationCenter = rotationCenter;
		invalidate();
	}
}
