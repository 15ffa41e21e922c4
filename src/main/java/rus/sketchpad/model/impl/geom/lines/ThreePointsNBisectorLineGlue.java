/*
 * Glues a LineObject to three points so it starts at the middle point and divides the angle
 * between the rays to the other two in a fixed ratio. ratio is num/den from the constructor or
 * read back from storage. When no ratio is stored, it falls back to two integer children. Only the
 * vertex point is linked SMART to the owner's tracker. validate sets the owner's origin and
 * tangent, and analytics repeats the same angle steps with optional argument overrides.
 */
package rus.sketchpad.model.impl.geom.lines;

import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.dependencies.DependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import app.canvas.factory.MovableCanvasObject;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.LineCurve;
import app.geometry.curve.TangentCurve;

/**
 * Обеспечивает построение линии, делящей угол ABC в заданном отношении.
 */
public class ThreePointsNBisectorLineGlue extends MovableCanvasObject<LineObject> {
	protected IPointObject firstPoint; // точка А
	protected IPointObject secondPoint; // В, начало биссектрисы
	protected IPointObject thirdPoint; // С
	/**
	 * When true, the order of the two rays is chosen by the sign of their cross product; when
	 * false, the sweep always runs from the first point's ray to the third's.
	 */
	protected boolean chooseSmallerAngle; // угол, в котором строится искомая
	// линия 
	// ratio - деление угла
	// АВС
	protected double ratio;

	public ThreePointsNBisectorLineGlue(IPointObject firstPoint,
			IPointObject secondPoint, IPointObject thirdPoint,
			boolean chooseSmallerAngle, int den, int num) {
		super("line-glue:three-points-n-bisector");
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
		this.thirdPoint = thirdPoint;
		this.chooseSmallerAngle = chooseSmallerAngle;
		// Casting num first avoids integer division: num = 1, den = 3 gives 0.333… rather than 0.
		this.ratio = (double) num / den;
		addParent(this.firstPoint);
		addParent(this.secondPoint);
		addParent(this.thirdPoint);
	}

	public ThreePointsNBisectorLineGlue(StorageReadNode node)
			throws StorageException {
		super(node, "line-glue:three-points-n-bisector");
		firstPoint = (IPointObject) node.getChild("first-point").getObject();
		secondPoint = (IPointObject) node.getChild("second-point").getObject();
		thirdPoint = (IPointObject) node.getChild("third-point").getObject();
		chooseSmallerAngle = node.getChild("choose-smaller-angle")
				.getBooleanOrDefault(false);
		// -1 acts as a sentinel; any negative value, including a stored negative ratio, triggers
		// the fallback.
		ratio = node.getChild("ratio").getDoubleOrDefault(-1);
		if (ratio < 0) {
			// отношение не сохранено - вычисляем его из N и I
			int den = node.getChild("N").getInt();
			// Example: N = 4 and I = 1 give a ratio of 0.25.
			ratio = (double) node.getChild("I").getInt() / den;
		}
		addParent(firstPoint);
		addParent(secondPoint);
		addParent(thirdPoint);
	}

	@Override
	public void attach(LineObject owner) {
		super.attach(owner);
		DependencyTracker ownerTracker = getOwner()
				.getDependencyTracker();
		// Only the vertex point gets the SMART link; detach removes it from the same point's
		// tracker.
		secondPoint.getDependencyTracker().addDependent(DependencyType.SMART,
				ownerTracker);
	}

	@Override
	public void detach() {
		DependencyTracker ownerTracker = getOwner()
				.getDependencyTracker();
		secondPoint.getDependencyTracker().removeDependent(DependencyType.SMART,
				ownerTracker);
		super.detach();
	}

	@Override
	public Class getParentType(int index) {
		if (index < 3)
			return IPointObject.class;
		throw new IllegalArgumentException("Index should be < 3 but got "
				+ index);
	}

	@Override
	public boolean doesStrictlyDependsOn(ICanvasObject target) {
		return firstPoint == target || secondPoint == target
				|| thirdPoint == target
				|| firstPoint.doesStrictlyDependOn(target)
				|| secondPoint.doesStrictlyDependOn(target)
				|| thirdPoint.doesStrictlyDependOn(target);
	}

	@Override
	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(firstPoint);
		visitor.visit(secondPoint);
		visitor.visit(thirdPoint);
	}

	@Override
	public boolean isParentsValid() {
		return firstPoint.isValid() && secondPoint.isValid()
				&& thirdPoint.isValid();
	}

	@Override
	public Vector2D transferMovement(int index, Vector2D movement) {
		// Movement passes unchanged to every parent.
		return movement;
	}

	@Override
	public void setParent(int index, ICanvasObject newParent)
			throws SubstituteException {
		ICanvasObject oldParent = getParents().get(index);
		super.replaceParent(index, newParent);
		// All three fields are refreshed from the parent list after a replacement, keeping them in
		// step with indices 0 to 2.
		firstPoint = (IPointObject) getParents().get(0);
		secondPoint = (IPointObject) getParents().get(1);
		thirdPoint = (IPointObject) getParents().get(2);
		getOwner().parentReplaced(oldParent, newParent);
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("first-point").put(firstPoint);
		node.createChild("second-point").put(secondPoint);
		node.createChild("third-point").put(thirdPoint);
		node.createChild("choose-smaller-angle").setBoolean(
				chooseSmallerAngle);
		// Because the ratio itself is saved, a reloaded glue does not take the N/I fallback.
		node.createChild("ratio").setDouble(ratio);
	}

	@Override
	public void validate(InvalidationFlags flags) {
		LineObject owner = getOwner();
		Vector2D firstVec = firstPoint.getVector();
		Vector2D secondVec = secondPoint.getVector();
		Vector2D thirdVec = thirdPoint.getVector();
		// The vertex is always the origin.
		owner.setOrigin(secondVec);
		Vector2D dif1 = firstVec.diff(secondVec);
		Vector2D dif2 = thirdVec.diff(secondVec);
		double start;
		double end;
		// анализируем, что нужно - k-й угол по часовой стрелке или против
		if (!chooseSmallerAngle) {
			start = dif1.phi();
			end = dif2.phi();
		} else {
			// d is the z-component of dif1 × dif2. When d is non-negative, dif2 lies at most π
			// ahead of dif1 in the direction phi grows, so sweeping from dif1 to dif2 covers the
			// smaller angle; otherwise the rays are swapped.
			double d = dif1.x * dif2.y - dif1.y * dif2.x;
			if (d >= 0) {
				start = dif1.phi();
				end = dif2.phi();
			} else {
				start = dif2.phi();
				end = dif1.phi();
			}
		}
		// Lowering start by 2π makes end − start positive, so the sweep always goes from start up
		// to end. Example: start = 2.0 and end = 0.5 give start ≈ −4.283 and a sweep of about
		// 4.783.
		if (start > end)
			start -= 2.0 * Math.PI;
		// biss - угол нового вектора - искомый результат
		double biss = start + (end - start) * ratio;
		owner.setTangent(new Vector2D(Math.cos(biss), Math.sin(biss)));
	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall(3) {
			@Override
			public TangentCurve compute() {
				// Each slot may override one point's position; unset slots read the live points.
				Vector2D firstVec;
				if (isArgumentSet(0))
					firstVec = (Vector2D) get(0);
				else
					firstVec = firstPoint.getVector();
				Vector2D secondVec;
				if (isArgumentSet(1))
					secondVec = (Vector2D) get(1);
				else
					secondVec = secondPoint.getVector();
				Vector2D thirdVec;
				if (isArgumentSet(2))
					thirdVec = (Vector2D) get(2);
				else
					thirdVec = thirdPoint.getVector();
				// These steps copy validate and must be changed together with it.
				Vector2D dif1 = firstVec.diff(secondVec);
				Vector2D dif2 = thirdVec.diff(secondVec);
				double start;
				double end;

				// анализируем, что нужно - k-й угол по часовой стрелке или
				// против
				if (!chooseSmallerAngle) {
					start = dif1.phi();
					end = dif2.phi();
				} else {
					double d = dif1.x * dif2.y - dif1.y * dif2.x;
					if (d >= 0) {
						start = dif1.phi();
						end = dif2.phi();
					} else {
						start = dif2.phi();
						end = dif1.phi();
					}
				}
				if (start > end)
					start -= 2.0 * Math.PI;
				// biss - угол нового вектора - искомый результат
				double biss = start + (end - start) * ratio;
				Vector2D vec = new Vector2D(Math.cos(biss), Math.sin(biss));
				// The origin is the vertex position used here, which may be argument 1 rather than
				// the live second point.
				return new LineCurve((ILineObject) getOwner(), secondVec, vec);
			}
		};
	}

}
