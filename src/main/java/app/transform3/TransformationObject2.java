/*
 * Holds the affine matrix and label alignment of a transformation shown on the canvas, and stores
 * both alongside the base text object's data. Glues fetch the matrix with getTransform, which
 * calls validate first, change it, and hand it back through setTransform, which invalidates the
 * math state. getTransformImpl returns the field without validating.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractTextObject;
import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.ObjectFormatters;
import rus.sketchpad.view.styles.ComponentStyle;

@TypeDescription(description = "/rus/sketchpad/model/impl/geom/transformations/AffineTransformationObject.xml")
public class TransformationObject2 extends AbstractTextObject implements TransformationComponent {
	/**
	 * Callers receive this instance itself, so edits made to the returned transform change this
	 * object's matrix directly.
	 */
	private AffineTransform transform = new AffineTransform();
	private int alignment = 0;

	public TransformationObject2(
		TransformationFactory2 factory, String name, Vector2D location, ComponentStyle style, CanvasView canvasView
	) {
		super(factory, "transformation", "Transformation", name, style, canvasView, location);
		setObjectFormatter(ObjectFormatters.TRANSFORMATION);
		transform.setToIdentity();
	}

	public TransformationObject2(TransformationFactory2 factory, StorageReadNode node) throws StorageException {
		super(factory, "transformation", "Transformation", node);
		setObjectFormatter(ObjectFormatters.TRANSFORMATION);
		final double m00 = node.getChild("m00").getDouble();
		final double m01 = node.getChild("m01").getDouble();
		final double m02 = node.getChild("m02").getDouble();
		final double m10 = node.getChild("m10").getDouble();
		final double m11 = node.getChild("m11").getDouble();
		final double m12 = node.getChild("m12").getDouble();
		// setTransform takes column order (m00, m10, m01, m11, m02, m12). For example, a saved
		// translation by (5, 7) comes back with m02 = 5 and m12 = 7.
		transform.setTransform(m00, m10, m01, m11, m02, m12);
		// If no alignment was stored, the field keeps its current value, 0.
		alignment = node.getChild("style").getChild("alignment").getInt(alignment);
	}

	@Override
	public AffineTransform getTransform() {
		validate();
		return transform;
	}

	@Override
	public AffineTransform getTransformImpl() {
		return transform;
	}

	@Override
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
		invalidate(InvalidationFlags.MATH);
	}

	@Override
	public int getAlignment() {
		validate();
		return alignment;
	}

	@Override
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}


	@Override
	public void save(StorageWriteNode node) throws StorageException {
		super.save(node);
		final double[] matrix = new double[6];
		// getMatrix fills the array in column order, so indices 2 and 4 hold m01 and m02, and
		// indices 1 and 5 hold m10 and m12. These names match what the reading constructor
		// expects.
		transform.getMatrix(matrix);
		node.createChild("m00").setDouble(matrix[0]);
		node.createChild("m01").setDouble(matrix[2]);
		node.createChild("m02").setDouble(matrix[4]);
		node.createChild("m10").setDouble(matrix[1]);
		node.createChild("m11").setDouble(matrix[3]);
		node.createChild("m12").setDouble(matrix[5]);
		node.createChild("style").createChild("alignment").setInt(alignment);
	}
}
