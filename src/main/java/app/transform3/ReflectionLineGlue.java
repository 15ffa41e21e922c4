/*
 * Binds a transformation component to the reflection across one parent line. validate rebuilds the
 * owner's transform from the line's tangent and its point at parameter 0, but only when math is
 * invalidated. It rewrites the TeX label on every call. analytics computes the same matrix on
 * demand, optionally from a curve passed as an argument. The mirror field is re-read from parent
 * index 0 after any substitution or replacement.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TangentCurve;
import app.geometry.curve.TransformedShape;
import richtext.RichText;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IMovableGlue;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;
import app.colors.TexText;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/transformations/ReflectedByLineGlue.xml")
public class ReflectionLineGlue extends AbstractGlue2 implements IMovableGlue {
	/**
	 * This is the only parent and must always equal the parent list entry at index 0.
	 */
	protected ILineObject mirror;

	public ReflectionLineGlue(ILineObject mirror) {
		super(TransformationFactory2.REFLECTION_LINE_GLUE_TYPE_ID);
		this.mirror = mirror;
		registerParent(this.mirror);
	}

	public ReflectionLineGlue(StorageReadNode reader) throws StorageException {
		super(reader, TransformationFactory2.REFLECTION_LINE_GLUE_TYPE_ID);
		mirror = (ILineObject) reader.getChild("mirror").getObject();
		registerParent(mirror);
	}


	public Class getParentType(int index) {
		if (index < 1) {
			return ILineObject.class;
		}
		else {
			throw new IllegalArgumentException(
					"Index can be 0 only, but got " + index);
		}
	}


	public void validate(InvalidationFlags reason) {
		TransformationComponent transformationComponent = (TransformationComponent) getOwner();
		if (reason.intersects(InvalidationFlags.MATH)) {
			// The tangent must be nonzero, because its length divides both normal components.
			Vector2D v = mirror.tangent();
			Vector2D o = mirror.toCoordinate(0);
			//direct orthogonal
			double nx = v.y / v.abs();
			double ny = -v.x / v.abs();
			double d = -(nx * o.x + ny * o.y);
			// reflection across the line nx * x + ny * y + d = 0
			AffineTransform transform = transformationComponent.getTransform();
			// This maps p to p - 2(n·p + d)n. For a tangent (1, 0) through (0, 2), n = (0, -1) and
			// d = 2, which gives y' = -y + 4, the mirror image of y about the line y = 2.
			transform.setTransform(1 - 2 * nx * nx, -2 * nx * ny, -2 * nx * ny, 1 - 2 * ny * ny, -2 * nx * d, -2 * ny * d);
			transformationComponent.setTransform(transform);
		}
		// The label is rebuilt even when no math flag is set, so a change of uid still reaches it.
		String mirror_uid = TexText.escapeTex(mirror.getUid());
		RichText text = RichText.create(TextMode.TEX,
				String.format("\\begin{document}$S_{\\ref{%s}}$\\end{document}",
						mirror_uid));
		transformationComponent.setText(text);

	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall(1) {
			@Override
			public TransformedShape compute() {
				TangentCurve mirror_v;
				boolean hasInputInstance = isArgumentSet(0);
				// A supplied argument must be a TangentCurve, and it replaces the stored line for
				// this evaluation.
				if (hasInputInstance) {
					mirror_v = (TangentCurve) get(0);
				}
				else {
					mirror_v = mirror;
				}
				Vector2D o = mirror_v.getOrigin();
				Vector2D v = mirror_v.tangent();
				//direct orthogonal
				double nx = v.y / v.abs();
				double ny = -v.x / v.abs();
				double d = -(nx * o.x + ny * o.y);
				// This is the same formula as in validate, but written into a new transform so the
				// owner's transform is left untouched.
				AffineTransform transform = new AffineTransform();
				transform.setTransform(
						1 - 2 * nx * nx,
						-2 * nx * ny,
						-2 * nx * ny,
						1 - 2 * ny * ny,
						-2 * nx * d,
						-2 * ny * d);
				return new TransformedShape((TransformationComponent) getOwner(), transform);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject object) {
		return mirror == object ||
				mirror.doesStrictlyDependOn(object);
	}

	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(mirror);
	}

	public boolean isParentsValid() {
		return mirror.isValid();
	}

	/**
	 * Movement of the line is not passed back through this glue.
	 */
	public Vector2D transferMovement(int parentIndex, Vector2D movement) {
		return Vector2D.ZERO;
	}

	public boolean substitute(ICanvasObject substitutedObject,
							  ICanvasObject substituteObject) throws
			SubstituteException {
		boolean result = super.substituteParent(
				substitutedObject,
				substituteObject);
		if (!result) {
			return false;
		}
		// Re-read after a successful substitution so the field follows the parent list.
		mirror = (ILineObject) getParentList().get(0);

		((TransformationComponent) getOwner()).parentReplaced(substitutedObject,
				substituteObject);
		return true;
	}

	@Override
	public void setParent(int index, ICanvasObject parent) throws
			SubstituteException {
		ICanvasObject older = getParentList().get(index);
		super.replaceParent(index, parent);

		mirror = (ILineObject) getParentList().get(0);

		((TransformationComponent) getOwner()).parentReplaced(older, parent);

	}

	public Vector2D move(Vector2D newOrigin) {
		((TransformationComponent) getOwner()).shiftLocation(newOrigin);
		return newOrigin;
	}


	@Override
	public void save(StorageWriteNode writer) throws StorageException {
		super.save(writer);
		// The storage constructor reads the line back under this key.
		writer.createChild("mirror").put(
				mirror);
	}

	public ILineObject getMirror() {
		return mirror;
	}

	public void setMirror(ILineObject mirror) {
		// Routed through setParent to keep the parent list, the field and the owner in step.
		setParent(0, mirror);
	}
}
