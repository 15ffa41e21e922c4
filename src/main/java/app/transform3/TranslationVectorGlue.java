/*
 * Binds a transformation component to the translation by one parent vector. Unlike the two-point
 * glue, validate rebuilds both the transform and the TeX label on every call, whatever the reason
 * flags. analytics builds the same translation on demand and can take the vector as a call
 * argument. setParent keeps the field equal to parent 0.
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
import rus.sketchpad.model.IVectorObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;
import app.colors.TexText;

public class TranslationVectorGlue extends AbstractGlue2 implements TranslateGlue {

	/**
	 * The sole parent, whose components are the shift applied.
	 */
	protected IVectorObject vectorObject;

	public TranslationVectorGlue(IVectorObject vectorObject) {
		super(TransformationFactory2.TRANSLATION_VECTOR_GLUE_TYPE_ID);
		this.vectorObject = vectorObject;
		registerParent(this.vectorObject);
	}

	public TranslationVectorGlue(StorageReadNode reader) throws StorageException {
		super(reader, TransformationFactory2.TRANSLATION_VECTOR_GLUE_TYPE_ID);
		vectorObject =
				(IVectorObject) reader.getChild("vector")
						.getObject();
		registerParent(vectorObject);
	}


	public Class getParentType(int index) {
		// Only index 0 is accepted, matching the single registered parent.
		if (index == 0) {
			return IVectorObject.class;
		}
		else {
			throw new IllegalArgumentException(
					"Index should be ==0 but got " + index);
		}
	}

	public void validate(InvalidationFlags reason) {
		TransformationComponent transformationComponent = (TransformationComponent) getOwner();
		// The components are used directly as the shift: (2, -1) adds 2 to x and subtracts 1 from
		// y.
		Vector2D translate =
				vectorObject.getVector();
		AffineTransform transform = transformationComponent.getTransform();
		transform.setToTranslation(translate.x, translate.y);
		transformationComponent.setTransform(transform);
		String vector_uid = TexText.escapeTex(vectorObject.getUid());
		RichText text = RichText.create(TextMode.TEX,
				String.format("\\begin{document}$T_{\\ref{%s}}$\\end{document}",
						vector_uid));

		transformationComponent.setText(text);
	}


	@Override
	public IAnalytics analytics() {
		return new FunctionCall(1) {
			@Override
			public TransformedShape compute() {
				Vector2D from;
				boolean hasInputInstance = isArgumentSet(0);
				// A supplied vector replaces the stored one for this evaluation only.
				if (hasInputInstance) {
					from = (Vector2D) get(0);
				}
				else {
					from = vectorObject.getVector();
				}
				AffineTransform transform = new AffineTransform();
				transform.setToTranslation(from.x, from.y);

				return new TransformedShape((TransformationComponent) getOwner(), transform);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject object) {
		// The null guard keeps this check working before a vector has been set.
		return vectorObject == object || (
				vectorObject != null && vectorObject.doesStrictlyDependOn(object));
	}

	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(vectorObject);
	}

	public boolean isParentsValid() {
		// Returns false while no vector is set.
		return vectorObject != null && vectorObject.isValid();
	}

	public Vector2D transferMovement(int parentIndex, Vector2D movement) {
		// Movement of the vector is not passed back through this glue.
		return Vector2D.ZERO;
	}

	@Override
	public void setParent(int index, ICanvasObject parent) throws
			SubstituteException {
		// The superclass replaces the entry first; then the field follows, and the owner is told
		// of the old and new parent.
		ICanvasObject old = super.replaceParent(index, parent);
		switch (index) {
			case 0:
				vectorObject = (IVectorObject) parent;
				((TransformationComponent) getOwner()).parentReplaced(old, parent);
				return;
			default:
				throw new IllegalArgumentException("Illegal index:" + index);
		}
	}


	public Vector2D move(Vector2D newOrigin) {
		((TransformationComponent) getOwner()).shiftLocation(newOrigin);
		return newOrigin;
	}


	@Override
	public void save(StorageWriteNode writer) throws StorageException {
		super.save(writer);
		// The storage constructor reads the vector back under this key.
		writer.createChild("vector").put(vectorObject);
	}

	public IVectorObject getVectorObject() {
		return vectorObject;
	}

	public void setVectorObject(IVectorObject vectorObject) {
		// Routed through setParent so the parent list, the field and the owner notification stay
		// in step.
		setParent(0, vectorObject);
	}
}
