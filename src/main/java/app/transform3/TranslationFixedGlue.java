/*
 * Translates a transformation owner by a fixed vector, with no parent objects. The vector comes
 * from the constructor, storage or setters. Every change goes through setVector, which calls
 * invalidateDefault so validate rewrites the owner's matrix and TeX label. analytics wraps the
 * owner's current transform in a zero-argument call.
 */
package app.transform3;

import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.List;

import app.canvas.factory.AbstractGlue;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import richtext.RichText;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;

public class TranslationFixedGlue extends AbstractGlue implements TranslateGlue {
	private Vector2D vector;

	public TranslationFixedGlue(Vector2D vector) {
		super("transformation-glue:translation-fixed");
		this.vector = vector;
	}

	public TranslationFixedGlue(StorageReadNode node) throws StorageException {
		super(node, "transformation-glue:translation-fixed");
		this.vector = (Vector2D) node.getChild("vector").getObject();
	}

	@Override
	public Class getParentType(int i) {
		// No parents exist: every index is rejected, getParents returns an empty list, and the
		// visiting and dependency checks below report nothing.
		throw new IllegalArgumentException("There are no parents, but got " + i);
	}

	@Override
	public List getParents() {
		return Collections.EMPTY_LIST;
	}

	@Override public void validate(InvalidationFlags invalidationFlags) {
		final TransformationComponent owner = (TransformationComponent) getOwner();
		AffineTransform transform = owner.getTransform();
		// Resets the owner's own matrix to a pure translation, discarding its earlier contents.
		transform.setToTranslation(vector.x, vector.y);
		owner.setTransform(transform);

		// Coordinates appear to one decimal, so vector (3, -1.5) gives $T_{\left(3.0;
		// -1.5\right)}$.
		String tex = String.format("$T_{\\left(%.1f; %.1f\\right)}$", vector.x, vector.y);
		owner.setText(RichText.create(TextMode.TEX, "\\documentclass{article}\\begin{document}" + tex + "\\end{document}"));
	}

	@Override public IAnalytics analytics() {
		return new FunctionCall(0) {
			@Override public TransformedShape compute() {
				return new TransformedShape((TransformationComponent) TranslationFixedGlue.this.getOwner(), ((TransformationComponent) TranslationFixedGlue.this.getOwner()).getTransform());
			}
		};
	}

	@Override
	public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
		return false;
	}

	@Override
	public void visitParents(IHierarchyVisitor visitor) {
		//nothing
	}

	public Vector2D getVector() {
		return vector;
	}

	public void setVector(Vector2D vector) {
		this.vector = vector;
		invalidateDefault();
	}

	public double getX() {
		return vector.x;
	}

	public double getY() {
		return vector.y;
	}

	public void setX(double x) {
		// setX and setY build a new vector instead of changing the stored one, and pass through
		// setVector so invalidation still happens.
		setVector(new Vector2D(x, vector.y));
	}

	public void setY(double y) {
		setVector(new Vector2D(vector.x, y));
	}

	@Override
	public boolean isParentsValid() {
		return true;
	}

	@Override
	public Vector2D move(Vector2D vector2D) {
		((TransformationComponent) getOwner()).shiftLocation(vector2D);
		return vector2D;
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		// Written under the same name that the storage constructor reads.
		node.createChild("vector").put(vector);
	}
}
