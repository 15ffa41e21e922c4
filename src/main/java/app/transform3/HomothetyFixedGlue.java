/*
 * Makes a TransformationComponent a homothety with a numeric factor about a point object that is
 * this glue's single parent, at index 0. The center field mirrors that parent-list entry: the
 * constructors add it, and substitute and setParent re-read it from the list after a replacement
 * and then tell the owner. validate derives the owner's transform and caption from the center's
 * current location. analytics computes an independent transform whose center can be supplied as
 * argument 0.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.canvas.factory.BaseCanvasObject;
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

public class HomothetyFixedGlue extends AbstractGlue2<TransformationComponent> implements HomothetyGlue<TransformationComponent> {
	private IPointObject center;
	private double factor;

	public HomothetyFixedGlue(double factor, IPointObject center) {
		super("transformation-glue:homothety-fixed");
		this.factor = factor;
		this.center = center;
		addParent(center);
	}

	/**
	 * The factor is stored under the key "coeff", matching save; the center is restored as an
	 * object reference and registered as the parent again.
	 */
	public HomothetyFixedGlue(StorageReadNode source_) throws StorageException {
		super(source_, "transformation-glue:homothety-fixed");
		factor = source_.getChild("coeff").getDouble();
		center = (IPointObject) source_.getChild("center").getObject();
		addParent(center);
	}

	public Class getParentType(int index) {
		if (index < 1) {
			return IPointObject.class;
		}
		throw new IllegalArgumentException("index should be < 1, but got " + index);
	}

	public void validate(InvalidationFlags invalidationFlags) {
		TransformationComponent owner = getOwner();
		// A NaN or infinite factor marks the owner invalid and returns before the transform and
		// caption are touched, so they keep what the last successful validate produced. The cast
		// requires the owner to be a BaseCanvasObject.
		if (Double.isNaN(factor) || Double.isInfinite(factor)) {
			((BaseCanvasObject) owner).markInvalid();
			return;
		}
		Vector2D centerLocation = center.getVector();
		AffineTransform affineTransform = owner.getTransform();
		// Same translate–scale–translate composition as the generic homothety: with center (1, 1)
		// and factor 0.5, the point (5, 3) maps to (3, 2).
		affineTransform.setToIdentity();
		affineTransform.translate(centerLocation.x, centerLocation.y);
		affineTransform.scale(factor, factor);
		affineTransform.translate(-centerLocation.x, -centerLocation.y);
		owner.setTransform(affineTransform);

		// The center is referred to by its escaped uid, as in the other glues.
		String centerName = TexText.escapeTex(center.getUid());
		// The factor is shown to one decimal, as in GenericHomothetyGlue, so 0.5 reads 0.5.
		String richTextSource = String.format("$H_{\\ref{%s}}^{%2$.1f}$", centerName, factor);
		owner.setText(RichText.create(TextMode.TEX, String.format("\\documentclass{article}\\begin{document}%s\\end{document}", richTextSource)));
	}

	public IAnalytics analytics() {
		return new FunctionCall(1) {
			@Override
			public TransformedShape compute() {
				// When argument 0 is set it replaces the center's live location, so a caller can
				// evaluate the homothety for another center. A new AffineTransform is built, so
				// the owner's transform is left alone.
				Vector2D centerLocation = isArgumentSet(0) ? (Vector2D) get(0) : center.getVector();
				AffineTransform affineTransform = new AffineTransform();
				affineTransform.setToIdentity();
				affineTransform.translate(centerLocation.x, centerLocation.y);
				affineTransform.scale(factor, factor);
				affineTransform.translate(-centerLocation.x, -centerLocation.y);
				return new TransformedShape(HomothetyFixedGlue.this.getOwner(), affineTransform);
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
		// True when the object is the center itself or something the center depends on, so this
		// glue depends on whatever its parent depends on.
		return (center == iCanvasObject) || center.doesStrictlyDependOn(iCanvasObject);
	}

	public void visitParents(IHierarchyVisitor iHierarchyVisitor) {
		iHierarchyVisitor.visit(center);
	}

	public boolean isParentsValid() {
		return center.isValid();
	}

	public Vector2D transferMovement(int index, Vector2D iVector2D) {
		return Vector2D.ZERO;
	}

	public boolean substitute(ICanvasObject oldParent, ICanvasObject newParent) throws SubstituteException {
		// If the old parent is not in the list, false is returned; otherwise the field is
		// refreshed from index 0 before the owner is notified.
		if (!replaceParent(oldParent, newParent)) {
			return false;
		}
		center = (IPointObject) getParents().get(0);
		getOwner().parentReplaced(oldParent, newParent);
		return true;
	}

	public void setParent(int index, ICanvasObject parent) throws SubstituteException {
		ICanvasObject oldParent = getParents().get(index);
		super.replaceParentAt(index, parent);
		// Re-read from the list rather than taken from the argument, so the field always equals
		// whatever replaceParentAt stored.
		center = (IPointObject) getParents().get(0);
		getOwner().parentReplaced(oldParent, parent);
	}

	public Vector2D move(Vector2D iVector2D) {
		getOwner().shiftLocation(iVector2D);
		return iVector2D;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		if (this.factor != factor) {
			this.factor = factor;
			invalidate();
		}
	}

	public IPointObject getCenter() {
		return center;
	}

	public void setCenter(IPointObject center) {
		// Goes through setParent so that the parent list, the field and the owner notification
		// stay in step.
		setParent(0, center);
	}

	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("coeff").setDouble(factor);
		node.createChild("center").put(center);
	}
}
