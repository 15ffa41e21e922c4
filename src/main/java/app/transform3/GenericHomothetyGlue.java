/*
 * Turns a TransformationComponent into a homothety (a scaling) about a numeric center with a
 * numeric factor, neither tied to any other canvas object. validate rebuilds the owner's affine
 * transform and its TeX caption from the three stored doubles. The setters store a new value and
 * call invalidate so that the next validate picks it up. With no parents, the dependency, visiting
 * and movement hooks are trivial, and analytics hands back whatever transform the last validate
 * left on the owner.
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
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;

public class GenericHomothetyGlue extends AbstractGlue2<TransformationComponent> implements HomothetyGlue<TransformationComponent> {
	private double factor;
	private double centerX;
	private double centerY;

	public GenericHomothetyGlue(double centerX, double centerY, double factor) {
		super("transformation-glue:generic-homothety");
		this.centerX = centerX;
		this.centerY = centerY;
		this.factor = factor;
	}

	/**
	 * Reads the same three keys that save writes; only the key names must match, not the order in
	 * which they are read.
	 */
	public GenericHomothetyGlue(StorageReadNode node) throws StorageException {
		super(node, "transformation-glue:generic-homothety");
		centerX = node.getChild("centerX").getDouble();
		centerY = node.getChild("centerY").getDouble();
		factor = node.getChild("factor").getDouble();
	}

	/**
	 * No index is valid because the glue has no parents, so every call throws.
	 */
	public Class getParentType(int index) {
		throw new IllegalArgumentException("GenericHomothetyGlue has no parents!");
	}

	public void validate(InvalidationFlags invalidationFlags) {
		TransformationComponent owner = getOwner();
		AffineTransform affineTransform = owner.getTransform();
		// Resetting to identity first keeps repeated validates from compounding. The three steps
		// map a point p to c + factor·(p − c): with center (2, 3) and factor 2, the point (4, 3)
		// goes to (6, 3), and the center stays where it is.
		affineTransform.setToIdentity();
		affineTransform.translate(centerX, centerY);
		affineTransform.scale(factor, factor);
		affineTransform.translate(-centerX, -centerY);
		owner.setTransform(affineTransform);
		// The %3$ index picks the factor explicitly; center (1, 2) and factor 3 give
		// $H_{\left(1.0; 2.0\right)}^{3.0}$.
		String text = String.format("$H_{\\left(%.1f; %.1f\\right)}^{%3$.1f}$", centerX, centerY, factor);
		owner.setText(RichText.create(TextMode.TEX, String.format("\\documentclass{article}\\begin{document}%s\\end{document}", text)));
	}

	public IAnalytics analytics() {
		return new FunctionCall(0) {
			@Override
			public TransformedShape compute() {
				// Reads the owner's transform when compute runs, so the result matches the most
				// recent validate rather than the values at the time analytics was called.
				return new TransformedShape(GenericHomothetyGlue.this.getOwner(), GenericHomothetyGlue.this.getOwner().getTransform());
			}
		};
	}

	public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
		return false;
	}

	public void visitParents(IHierarchyVisitor iHierarchyVisitor) {
	}

	public boolean isParentsValid() {
		return true;
	}

	public Vector2D transferMovement(int index, Vector2D iVector2D) {
		return Vector2D.ZERO;
	}

	/**
	 * The owner is shifted by the whole vector, and that same vector is returned as the movement
	 * applied.
	 */
	public Vector2D move(Vector2D iVector2D) {
		getOwner().shiftLocation(iVector2D);
		return iVector2D;
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		// Only a real change invalidates, unlike the center setters, which invalidate on every
		// call.
		if (this.factor != factor) {
			this.factor = factor;
			invalidate();
		}
	}

	public void setCenterX(double aCenterX) {
		centerX = aCenterX;
		invalidate();
	}

	public void setCenterY(double aCenterY) {
		centerY = aCenterY;
		invalidate();
	}

	public Vector2D getCenter() {
		return new Vector2D(centerX, centerY);
	}

	public void setCenter(Vector2D aCenter) {
		centerX = aCenter.x;
		centerY = aCenter.y;
		invalidate();
	}

	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("factor").setDouble(factor);
		node.createChild("centerX").setDouble(centerX);
		node.createChild("centerY").setDouble(centerY);
	}
}
