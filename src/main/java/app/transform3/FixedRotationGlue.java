/*
 * Binds a transformation component to a rotation by a stored angle about one parent point.
 * validate rebuilds the owner's affine transform from the current center and writes a TeX label
 * giving the center's reference and the angle in whole degrees. analytics builds the same rotation
 * on demand and can rotate about a supplied origin instead. The center is the only registered
 * parent, so the field must match the parent list at index 0; substitute and setParent re-read it
 * after the superclass has changed the list. Angle, measure unit and center are saved with the
 * superclass state and restored by the storage constructor.
 */
package app.transform3;

import java.awt.geom.AffineTransform;

import app.canvas.factory.AbstractGlue2;
import app.colors.TexText;
import app.geometry.curve.FunctionCall;
import app.geometry.curve.TransformedShape;
import richtext.RichText;
import rus.sketchpad.model.AngleMU;
import rus.sketchpad.model.IAnalytics;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IHierarchyVisitor;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.InvalidationFlags;
import rus.sketchpad.model.SubstituteException;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.impl.decorative.components.TextComponent;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.TextMode;

public class FixedRotationGlue extends AbstractGlue2 implements RotateGlue {


	/**
	 * Passed straight to AffineTransform.setToRotation, so it is used as radians; NaN or infinity
	 * makes validate mark the owner invalid instead.
	 */
	private double angle;
	/**
	 * Radians is the default, both here and when a stored node has no measure unit.
	 */
	private AngleMU measureUnit = AngleMU.RADIAN;
	private IPointObject centerPoint;

	public FixedRotationGlue(
			double angle,
			IPointObject centerPoint) {
		super(TransformationFactory2.FIXED_ROTATION_GLUE_TYPE_ID);
		this.angle = angle;
		this.centerPoint = centerPoint;
		// The center becomes parent 0, the only index getParentType accepts.
		registerParent(this.centerPoint);
	}

	public FixedRotationGlue(StorageReadNode reader) throws StorageException {
		super(reader, TransformationFactory2.FIXED_ROTATION_GLUE_TYPE_ID);
		angle = reader.getChild("angle").getDouble();
		measureUnit = (AngleMU) reader.getChild("measure-unit")
				.getObjectOrDefault(AngleMU.RADIAN);
		centerPoint =
				(IPointObject) reader.getChild("center").getObject();
		registerParent(centerPoint);
	}


	public Class getParentType(int index) {
		if (index < 1) {
			return IPointObject.class;
		}
		else {
			throw new IllegalArgumentException(
					"index should be < 1, but got " + index);
		}
	}

	public void validate(InvalidationFlags reason) {

		TransformationComponent transformationComponent = (TransformationComponent) getOwner();

		// A NaN or infinite angle cannot form a rotation, so the owner is flagged and its previous
		// transform and label are left as they were.
		if (Double.isNaN(angle) ||
				Double.isInfinite(angle)) {
			((TextComponent) transformationComponent).markInvalid();
			return;
		}

		Vector2D center =
				centerPoint.getVector();
		AffineTransform transform = transformationComponent.getTransform();
		// Rotates about the center: with angle pi/2 and center (1, 0), the point (2, 0) maps to
		// (1, 1).
		transform.setToRotation(angle, center.x, center.y);
		transformationComponent.setTransform(transform);

		// The center is referred to by its escaped uid, as in the other glues.
		String center_representation = TexText.escapeTex(centerPoint.getUid());

		// The angle is picked by explicit argument index and printed with no decimals, so pi/2
		// shows as 90 and 0.5 radians shows as 29.
		String transformation_representation = String.format("$R_{\\ref{%s}}^{%2$.0f}$",
				center_representation,
				Math.toDegrees(
						angle));
		RichText
				text = RichText.create(TextMode.TEX,
				String.format(
						"\\documentclass{article}\\begin{document}%s\\end{document}",
						transformation_representation));
		transformationComponent.setText(text);

	}


	@Override
	public IAnalytics analytics() {
		return new FunctionCall(1) {

			@Override
			public TransformedShape compute() {
				Vector2D origin;
				// A call argument overrides the stored center, and a fresh transform is built so
				// the owner's own transform is not touched.
				boolean hasInputInstance = isArgumentSet(0);
				if (hasInputInstance) {
					origin = (Vector2D) get(0);
				}
				else {
					origin = centerPoint.getVector();
				}

				AffineTransform transform = new AffineTransform();
				transform.setToRotation(angle, origin.x, origin.y);

				return new TransformedShape((TransformationComponent) getOwner(), transform);
			}
		};
	}

	/**
	 * True for the center itself or for anything the center depends on.
	 */
	public boolean doesStrictlyDependsOn(ICanvasObject object) {
		return centerPoint == object ||
				centerPoint.doesStrictlyDependOn(object);
	}

	public void visitParents(IHierarchyVisitor visitor) {
		visitor.visit(centerPoint);
	}

	public boolean isParentsValid() {
		return centerPoint.isValid();
	}

	/**
	 * Movement of the center is not passed back through this glue.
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
		// Re-read only after a successful substitution, so the field follows the parent list.
		centerPoint = (IPointObject) getParentList().get(0);

		((TransformationComponent) getOwner()).parentReplaced(substitutedObject,
				substituteObject);
		return true;
	}

	@Override
	public void setParent(int index, ICanvasObject parent) throws
			SubstituteException {
		ICanvasObject older = getParentList().get(index);
		super.replaceParent(index, parent);

		centerPoint = (IPointObject) getParentList().get(0);

		((TransformationComponent) getOwner()).parentReplaced(older, parent);
	}

	/**
	 * Shifts the owner and returns the requested origin unchanged.
	 */
	public Vector2D move(Vector2D newOrigin) {
		((TransformationComponent) getOwner()).shiftLocation(newOrigin);
		return newOrigin;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * Invalidation makes validate rebuild the transform and label from the new angle.
	 */
	public void setAngle(double angle) {
		this.angle = angle;
		invalidateDefault();
	}

	public IPointObject getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(IPointObject centerPoint) {
		// Goes through setParent so the parent list, the field and the owner's notification stay
		// consistent.
		setParent(0, centerPoint);
	}

	public AngleMU getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(AngleMU measureUnit) {
		this.measureUnit = measureUnit;
		invalidateDefault();
	}


	@Override
	public void save(StorageWriteNode writer) throws StorageException {
		super.save(writer);
		// These keys must match the ones the storage constructor reads.
		writer.createChild("angle").setDouble(angle);
		writer.createChild("measure-unit").put(measureUnit);
		writer.createChild("center").put(centerPoint);
	}


}
