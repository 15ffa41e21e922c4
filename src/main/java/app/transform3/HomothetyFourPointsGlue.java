/*
 * Makes a TransformationComponent a homothety whose factor is the ratio of two distances, |P1P2| /
 * |P3P4|, about a center held as a plain Vector2D rather than a point object. The four points are
 * the parents at indices 0 to 3, in that order, and the four fields mirror the parent list:
 * substitute and setParent reassign all four from the list after a replacement and then notify the
 * owner. The center is not a parent, so changing it calls invalidate directly. validate writes the
 * owner's transform and caption, while analytics builds a separate transform, taking each point
 * from its argument slot when one is set.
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

public class HomothetyFourPointsGlue extends AbstractGlue2<TransformationComponent> implements HomothetyGlue<TransformationComponent> {
	private IPointObject firstPoint;
	private IPointObject secondPoint;
	private IPointObject thirdPoint;
	private IPointObject fourthPoint;
	private Vector2D center;

	public HomothetyFourPointsGlue(IPointObject firstPoint, IPointObject secondPoint, IPointObject thirdPoint, IPointObject fourthPoint, Vector2D center) {
		super("transformation-glue:homothety-4-points", false);
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
		this.thirdPoint = thirdPoint;
		this.fourthPoint = fourthPoint;
		this.center = center;
		addParent(firstPoint);
		addParent(secondPoint);
		addParent(thirdPoint);
		addParent(fourthPoint);
	}

	/**
	 * The keys point1 to point4 and center mirror save. The points are re-added in the same order
	 * as in the other constructor, so the parent indices match the fields.
	 */
	public HomothetyFourPointsGlue(StorageReadNode node) throws StorageException {
		super(node, "transformation-glue:homothety-4-points", false);
		firstPoint = (IPointObject) node.getChild("point1").getObject();
		secondPoint = (IPointObject) node.getChild("point2").getObject();
		thirdPoint = (IPointObject) node.getChild("point3").getObject();
		fourthPoint = (IPointObject) node.getChild("point4").getObject();
		center = (Vector2D) node.getChild("center").getObject();
		addParent(firstPoint);
		addParent(secondPoint);
		addParent(thirdPoint);
		addParent(fourthPoint);
	}

	public Class getParentType(int index) {
		// Indices 0 to 3 are the four points; any larger index throws.
		if (index < 4) {
			return IPointObject.class;
		}
		throw new IllegalArgumentException("Index should be < 5 but got " + index);
	}

	public void validate(InvalidationFlags invalidationFlags) {
		TransformationComponent owner = getOwner();
		Vector2D firstPointVector = firstPoint.getVector();
		Vector2D secondPointVector = secondPoint.getVector();
		Vector2D thirdPointVector = thirdPoint.getVector();
		Vector2D fourthPointVector = fourthPoint.getVector();
		double fA = firstPointVector.distance(secondPointVector);
		double fB = thirdPointVector.distance(fourthPointVector);
		// Ratio example: P1 (0, 0), P2 (6, 0), P3 (0, 0) and P4 (0, 3) give fA 6, fB 3 and a
		// factor of 2, so the image is twice as large about the center.
		double ratio = fA / fB;

		AffineTransform affineTransform = owner.getTransform();
		// The identity reset followed by translate, scale and translate maps p to center +
		// ratio·(p − center), without compounding earlier validates.
		affineTransform.setToIdentity();
		affineTransform.translate(center.x, center.y);
		affineTransform.scale(ratio, ratio);
		affineTransform.translate(-center.x, -center.y);
		owner.setTransform(affineTransform);
		String uid1 = TexText.escapeTex(firstPoint.getUid());
		String uid2 = TexText.escapeTex(secondPoint.getUid());
		String uid3 = TexText.escapeTex(thirdPoint.getUid());
		String uid4 = TexText.escapeTex(fourthPoint.getUid());
		// The caption shows the center to one decimal, then the ratio as two pairs of \ref entries
		// for the escaped uids of the four points, in parent order.
		String text = String.format("$H_{\\left(%.1f; %.1f\\right)}^{\\ref{%s}\\ref{%s}/\\ref{%s}\\ref{%s}}$", center.x, center.y, uid1, uid2, uid3, uid4);
		owner.setText(RichText.create(TextMode.TEX, String.format("\\begin{document}%s\\end{document}", text)));
	}

	public IAnalytics analytics() {
		return new FunctionCall(4) {
			@Override
			public TransformedShape compute() {
				// Each argument slot i overrides the live location of the parent at index i, so a
				// caller can evaluate the scaling for other point positions. The center is always
				// the stored field.
				Vector2D firstPoint_ = isArgumentSet(0) ? (Vector2D) get(0) : firstPoint.getVector();
				Vector2D secondPoint_ = isArgumentSet(1) ? (Vector2D) get(1) : secondPoint.getVector();
				Vector2D thirdPoint_ = isArgumentSet(2) ? (Vector2D) get(2) : thirdPoint.getVector();
				Vector2D fourthPoint_ = isArgumentSet(3) ? (Vector2D) get(3) : fourthPoint.getVector();
				double fA = firstPoint_.distance(secondPoint_);
				double fB = thirdPoint_.distance(fourthPoint_);
				double ratio = fA / fB;

				AffineTransform affineTransform = new AffineTransform();
				affineTransform.setToIdentity();
				affineTransform.translate(center.x, center.y);
				affineTransform.scale(ratio, ratio);
				affineTransform.translate(-center.x, -center.y);
				return new TransformedShape(HomothetyFourPointsGlue.this.getOwner(), affineTransform);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
		// True for any of the four points or anything they depend on; the center is a value, not
		// an object, so it never counts.
		return (firstPoint == iCanvasObject) || firstPoint.doesStrictlyDependOn(iCanvasObject) || (secondPoint == iCanvasObject) || secondPoint.doesStrictlyDependOn(iCanvasObject) || (thirdPoint == iCanvasObject)
			|| thirdPoint.doesStrictlyDependOn(iCanvasObject) || (fourthPoint == iCanvasObject) || fourthPoint.doesStrictlyDependOn(iCanvasObject);
	}

	public void visitParents(IHierarchyVisitor iHierarchyVisitor) {
		iHierarchyVisitor.visit(firstPoint);
		iHierarchyVisitor.visit(secondPoint);
		iHierarchyVisitor.visit(thirdPoint);
		iHierarchyVisitor.visit(fourthPoint);
	}

	public boolean isParentsValid() {
		return firstPoint.isValid() && secondPoint.isValid() && thirdPoint.isValid() && fourthPoint.isValid();
	}

	public Vector2D transferMovement(int index, Vector2D iVector2D) {
		return Vector2D.ZERO;
	}

	public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException {
		// Returns false with nothing changed when oldParent is not a parent. After the list is
		// updated, all four fields are re-read, since the replaced entry can sit at any index.
		if (!replaceParent(oldParent, newParent)) {
			return false;
		}
		try {
			firstPoint = (IPointObject) getParents().get(0);
			secondPoint = (IPointObject) getParents().get(1);
			thirdPoint = (IPointObject) getParents().get(2);
			fourthPoint = (IPointObject) getParents().get(3);
			getOwner().parentReplaced(oldParent, newParent);
			return true;
		} catch (ClassCastException ex) {
			// A new parent that is not an IPointObject surfaces as a SubstituteException carrying
			// this glue and both parents.
			throw new SubstituteException((ICanvasObject) this, oldParent, newParent, ex);
		}
	}

	public void setParent(int index, ICanvasObject parent) throws SubstituteException {
		ICanvasObject oldParent = getParents().get(index);
		// All four fields are refreshed from the list so they match whichever index was replaced;
		// then the owner is told which parent changed.
		super.replaceParentAt(index, parent);
		firstPoint = (IPointObject) getParents().get(0);
		secondPoint = (IPointObject) getParents().get(1);
		thirdPoint = (IPointObject) getParents().get(2);
		fourthPoint = (IPointObject) getParents().get(3);
		getOwner().parentReplaced(oldParent, parent);
	}

	public Vector2D move(Vector2D iVector2D) {
		getOwner().shiftLocation(iVector2D);
		return iVector2D;
	}

	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("point1").put(firstPoint);
		node.createChild("point2").put(secondPoint);
		node.createChild("point3").put(thirdPoint);
		node.createChild("point4").put(fourthPoint);
		// The center is written as an object value, which the storage constructor reads back with
		// a Vector2D cast.
		node.createChild("center").put(center);
	}

	public IPointObject getPoint1() {
		return firstPoint;
	}

	public void setPoint1(IPointObject point1) {
		// Each point setter delegates to setParent with its fixed index, keeping the list and the
		// field in sync.
		setParent(0, point1);
	}

	public IPointObject getPoint2() {
		return secondPoint;
	}

	public void setPoint2(IPointObject point2) {
		setParent(1, point2);
	}

	public IPointObject getPoint3() {
		return thirdPoint;
	}

	public void setPoint3(IPointObject point3) {
		setParent(2, point3);
	}

	public IPointObject getPoint4() {
		return fourthPoint;
	}

	public void setPoint4(IPointObject point4) {
		setParent(3, point4);
	}

	public Vector2D getCenter() {
		return center;
	}

	public void setCenter(Vector2D center) {
		this.center = center;
		invalidate();
	}

	public double getCenterX() {
		return center.x;
	}

	public double getCenterY() {
		return center.y;
	}

	public void setCenterX(double v) {
		// Builds a new vector that keeps the other coordinate, and goes through setCenter so that
		// the change invalidates.
		setCenter(new Vector2D(v, center.y));
	}

	public void setCenterY(double v) {
		setCenter(new Vector2D(center.x, v));
	}
}
