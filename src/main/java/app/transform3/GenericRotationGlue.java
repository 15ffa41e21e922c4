/*
 * Rotates a transformation owner's matrix about a fixed point by a stored angle, with no parent
 * objects to follow. The center and angle come from the constructor, the storage node or the
 * setters. Each setter calls invalidateDefault, so validate later rewrites the owner's
 * AffineTransform and its TeX label. analytics hands out a zero-argument call that wraps whatever
 * transform the owner currently holds. save writes the same named children that the storage
 * constructor reads back.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import richtext.RichText;
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;

public class GenericRotationGlue extends AbstractGlue2 implements RotateGlue {
	private double angle;
	private AngleMU measureUnit = AngleMU.RADIAN;
	private double centerX, centerY;

	public GenericRotationGlue(double centerX, double centerY, double angle) {
		super("transformation-glue:generic-rotation");
		this.centerX = centerX;
		this.centerY = centerY;
		this.angle = angle;
	}

	public GenericRotationGlue(StorageReadNode node) throws StorageException {
		super(node, "transformation-glue:generic-rotation");
		this.centerX = node.getChild("centerX").getDouble();
		this.centerY = node.getChild("centerY").getDouble();
		this.angle = node.getChild("angle").getDouble();
		// An absent measure-unit child falls back to radians. The unit is kept and saved, but
		// validate passes angle straight to setToRotation, which reads it as radians whatever the
		// unit is.
		this.measureUnit = (AngleMU) node.getChild("measure-unit").getObjectOrDefault(AngleMU.RADIAN);
	}

	@Override
	public Class getParentType(int i) {
		// There are no parents, so every index is rejected. visitParents, doesStrictlyDependsOn
		// and isParentsValid below agree with this.
		throw new IllegalArgumentException("GenericRotationGlue has no parents!");
	}

	@Override
	public void validate(InvalidationFlags invalidationFlags) {
		final TransformationComponent owner = (TransformationComponent) getOwner();
		AffineTransform transform = owner.getTransform();
		// Reuses the owner's own matrix instance and resets it entirely, so any earlier contents
		// are discarded rather than combined.
		transform.setToRotation(angle, centerX, centerY);
		owner.setTransform(transform);

		// Builds the label from the center to one decimal and the angle in whole degrees; %3$
		// picks the third argument explicitly. For center (2, -3) and angle π/2 this gives
		// $R_{\left(2.0; -3.0\right)}^{90}$.
		String tex = String.format(
			"$R_{\\left(%.1f; %.1f\\right)}^{%3$.0f}$", centerX, centerY, Math.toDegrees(angle)
		);
		owner.setText(RichText.create(TextMode.TEX, "\\documentclass{article}\\begin{document}" + tex + "\\end{document}"));
	}

	@Override
	public IAnalytics analytics() {
		return new FunctionCall(0) {
			@Override
			public TransformedShape compute() {
				return new TransformedShape((TransformationComponent) GenericRotationGlue.this.getOwner(), ((TransformationComponent) GenericRotationGlue.this.getOwner()).getTransform());
			}
		};
	}

	@Override
	public void visitParents(IHierarchyVisitor iHierarchyVisitor) {
	}

	@Override
	public boolean doesStrictlyDependsOn(ICanvasObject iCanvasObject) {
		return false;
	}

	@Override
	public boolean isParentsValid() {
		return true;
	}

	@Override
	public Vector2D transferMovement(int i, Vector2D vector2D) {
		// Movement never passes to parents. move below shifts only the owner's location and
		// reports the whole vector as used.
		return Vector2D.ZERO;
	}

	@Override
	public Vector2D move(Vector2D vector2D) {
		((TransformationComponent) getOwner()).shiftLocation(vector2D);
		return vector2D;
	}

	public double getCenterX() {
		return centerX;
	}

	public double getCenterY() {
		return centerY;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
		invalidateDefault();
	}

	public void setCenterX(double centerX) {
		this.centerX = centerX;
		invalidateDefault();
	}

	public void setCenterY(double centerY) {
		this.centerY = centerY;
		invalidateDefault();
	}

	public void setRotationCenter(Vector2D center) {
		this.centerX = center.x;
		this.centerY = center.y;
		invalidateDefault();
	}

	public Vector2D getRotationCenter() {
		return new Vector2D(this.centerX, this.centerY);
	}

	public AngleMU getMeasureUnit() {
		return this.measureUnit;
	}

	public void setMeasureUnit(AngleMU angleMU) {
		this.measureUnit = angleMU;
		invalidateDefault();
	}

	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		node.createChild("angle").setDouble(angle);
		node.createChild("centerX").setDouble(centerX);
		node.createChild("centerY").setDouble(centerY);
		node.createChild("measure-unit").put(measureUnit);
	}
}
