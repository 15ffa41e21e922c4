/*
 * Scales a transformation owner about a center point by a ratio taken from two point pairs: the
 * distance between points 1 and 2 divided by the distance between points 3 and 4. The five points
 * are registered as parents in the order point1 to point4, then center. That order is the index
 * used by getParentType, setParent, the typed setters and the analytics arguments. validate writes
 * the result into the owner's matrix and TeX label. analytics rebuilds the same matrix in a fresh
 * transform from optionally substituted vectors.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.canvas.factory.BaseCanvasObject;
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

public class Homothety5PointsGlue extends AbstractGlue2 implements HomothetyGlue {
	private IPointObject point1, point2, point3, point4;
	private IPointObject center;

	public Homothety5PointsGlue(IPointObject point1, IPointObject point2, IPointObject point3, IPointObject point4,
	                            IPointObject center) {
		super("transformation-glue:homothety-5-points", false);
		this.point1 = point1;
		this.point2 = point2;
		this.point3 = point3;
		this.point4 = point4;
		this.center = center;
		registerParent(point1);
		registerParent(point2);
		registerParent(point3);
		registerParent(point4);
		registerParent(center);
	}

	public Homothety5PointsGlue(StorageReadNode node) throws StorageException {
		super(node, "transformation-glue:homothety-5-points", false);
		// Reads the points by name, then registers them in the same order as the other
		// constructor, so parent indices match after loading.
		point1 = (IPointObject) node.getChild("point1").getObject();
		point2 = (IPointObject) node.getChild("point2").getObject();
		point3 = (IPointObject) node.getChild("point3").getObject();
		point4 = (IPointObject) node.getChild("point4").getObject();
		center = (IPointObject) node.getChild("center").getObject();
		registerParent(point1);
		registerParent(point2);
		registerParent(point3);
		registerParent(point4);
		registerParent(center);
	}

	public Class getParentType(int i) {
		if (i < 5) {
			return IPointObject.class;
		} else {
			throw new IllegalArgumentException("Index should be < 5 but got " + i);
		}
	}

	@Override
	public void validate(InvalidationFlags invalidationFlags) {
		final TransformationComponent owner = (TransformationComponent) getOwner();
		// If any of the five points is missing, the owner is only marked invalid, and its previous
		// transform and text are left as they were.
		if (point1 == null || point2 == null || point3 == null || point4 == null || center == null) {
			((BaseCanvasObject) owner).markInvalid();
		} else {
			Vector2D origin1 = point1.getVector();
			Vector2D origin2 = point2.getVector();
			Vector2D target1 = point3.getVector();
			Vector2D target2 = point4.getVector();
			Vector2D center = this.center.getVector();

			// Example: p1 (0,0), p2 (4,0), p3 (0,0) and p4 (2,0) give ratio 4/2 = 2. If points 3
			// and 4 coincide, the divisor is 0 and ratio becomes Infinity, or NaN when points 1
			// and 2 coincide as well.
			double ratio = origin1.distance(origin2) / target1.distance(target2);
			AffineTransform transform = owner.getTransform();
			// The owner's matrix is reused but cleared first, so only this homothety remains in
			// it.
			transform.setToIdentity();
			//beware multiplication ordering: transforms are applied right to left
			transform.translate(center.x, center.y);
			// Together the three steps map p to c + ratio·(p − c). With center (1,1) and ratio 2,
			// the point (2,1) goes to (3,1), while the center itself stays fixed.
			transform.scale(ratio, ratio);
			transform.translate(-center.x, -center.y);
			owner.setTransform(transform);

			String tex1 = TexText.escapeTex(point1.getUid());
			String tex2 = TexText.escapeTex(point2.getUid());
			String tex3 = TexText.escapeTex(point3.getUid());
			String tex4 = TexText.escapeTex(point4.getUid());
			String texc = TexText.escapeTex(this.center.getUid());
			// The label refers to each point by its escaped uid through \ref, with the center as
			// subscript and the four points forming the ratio in the superscript.
			String tex = String.format("$H_{\\ref{%s}}^{\\ref{%s}\\ref{%s}/\\ref{%s}\\ref{%s}}$", texc, tex1, tex2, tex3, tex4);
			owner.setText(RichText.create(TextMode.TEX, "\\begin{document}" + tex + "\\end{document}"));
		}
	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall(5) {
			public TransformedShape compute() {
				// When argument slots 0 to 4 are set, each overrides the matching parent's current
				// vector, so a caller can evaluate the homothety for substituted positions.
				Vector2D origin1 = isArgumentSet(0) ? (Vector2D) get(0) : point1.getVector();
				Vector2D origin2 = isArgumentSet(1) ? (Vector2D) get(1) : point2.getVector();
				Vector2D target1 = isArgumentSet(2) ? (Vector2D) get(2) : point3.getVector();
				Vector2D target2 = isArgumentSet(3) ? (Vector2D) get(3) : point4.getVector();
				Vector2D center = isArgumentSet(4) ? (Vector2D) get(4) : Homothety5PointsGlue.this.center.getVector();

				double ratio = origin1.distance(origin2) / target1.distance(target2);
				// A new transform is built here, so evaluating with substituted arguments never
				// alters the owner's stored matrix.
				AffineTransform transform = new AffineTransform();
				transform.setToIdentity();
				//beware multiplication ordering: transforms are applied right to left
				transform.translate(center.x, center.y);
				transform.scale(ratio, ratio);
				transform.translate(-center.x, -center.y);
				return new TransformedShape((TransformationComponent) Homothety5PointsGlue.this.getOwner(), transform);
			}
		};
	}

	@Override
	public boolean doesStrictlyDependsOn(ICanvasObject o) {
		// True when o is one of the five points or when any of them depends on it in turn. Null
		// points are skipped.
		return point1 == o || (point1 != null && point1.doesStrictlyDependOn(o)) ||
			point2 == o || (point2 != null && point2.doesStrictlyDependOn(o)) ||
			point3 == o || (point3 != null && point3.doesStrictlyDependOn(o)) ||
			point4 == o || (point4 != null && point4.doesStrictlyDependOn(o)) ||
			center == o || (center != null && center.doesStrictlyDependOn(o));
	}

	@Override
	public void visitParents(IHierarchyVisitor visitor) {
		// Visits all five slots in index order, and passes any null ones to the visitor as well.
		visitor.visit(point1);
		visitor.visit(point2);
		visitor.visit(point3);
		visitor.visit(point4);
		visitor.visit(center);
	}

	@Override
	public boolean isParentsValid() {
		return point1 != null && point2 != null && point3 != null && point4 != null && center != null &&
			point1.isValid() && point2.isValid() && point3.isValid() && point4.isValid() && center.isValid();
	}

	@Override
	public Vector2D transferMovement(int i, Vector2D vector2D) {
		return Vector2D.ZERO;
	}

	@Override
	public void setParent(int index, ICanvasObject newParent) throws SubstituteException {
		// The base class swaps the registered parent and returns the old one. The matching field
		// is then updated, and the owner's parentReplaced receives both the old and the new
		// object.
		ICanvasObject oldParent = super.replaceParent(index, newParent);
		switch (index) {
			case 0:
				point1 = (IPointObject) newParent;
				break;
			case 1:
				point2 = (IPointObject) newParent;
				break;
			case 2:
				point3 = (IPointObject) newParent;
				break;
			case 3:
				point4 = (IPointObject) newParent;
				break;
			case 4:
				center = (IPointObject) newParent;
				break;
			default:
				throw new IllegalArgumentException("Illegal index:" + index);
		}
		((TransformationComponent) getOwner()).parentReplaced(oldParent, newParent);
	}

	@Override
	public Vector2D move(Vector2D vector2D) {
		((TransformationComponent) getOwner()).shiftLocation(vector2D);
		return vector2D;
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("point1").put(point1);
		node.createChild("point2").put(point2);
		node.createChild("point3").put(point3);
		node.createChild("point4").put(point4);
		node.createChild("center").put(center);
	}

	public IPointObject getPoint1() {
		return point1;
	}

	public void setPoint1(IPointObject value) {
		// The typed setters route through setParent with indices 0 to 4, so parent registration
		// and owner notification stay in step with the fields.
		setParent(0, value);
	}

	public IPointObject getPoint2() {
		return point2;
	}

	public void setPoint2(IPointObject value) {
		setParent(1, value);
	}

	public IPointObject getPoint3() {
		return point3;
	}

	public void setPoint3(IPointObject value) {
		setParent(2, value);
	}

	public IPointObject getPoint4() {
		return point4;
	}

	public void setPoint4(IPointObject value) {
		setParent(3, value);
	}

	public IPointObject getCenter() {
		return center;
	}

	public void setCenter(IPointObject value) {
		setParent(4, value);
	}

	@Override
	public void setParent(int index, Object newParent) throws SubstituteException {
		// This untyped overload casts to ICanvasObject and delegates, so any other type fails with
		// ClassCastException.
		setParent(index, (ICanvasObject) newParent);
	}
}
