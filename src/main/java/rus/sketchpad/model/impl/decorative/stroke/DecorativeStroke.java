/*
 * Holds the settings of a decoration drawn across a curve: the stroke variant, how many strokes,
 * their spacing and length, and where along the curve they sit. It is attached through a
 * StrokeGlue whose single parent is the decorated curve; the glue pushes the origin location into
 * this object, which does not store it. Each setter invalidates the object so it is redrawn, and
 * its visibility never exceeds that of the curve.
 */
package rus.sketchpad.model.impl.decorative.stroke;

import app.canvas.factory.BaseCanvasObject;

import rus.sketchpad.gui.TypeDescription;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.CanvasView;
import rus.sketchpad.view.styles.CurveStyle;

@TypeDescription(
        description = "/rus/sketchpad/model/impl/decorative/stroke/StrokeObject.xml"
)
public class DecorativeStroke extends BaseCanvasObject {

	private StrokeVariant strokeVariant;         //curly, straight, etc.
	private int strokesCount;			//number of infixed strokes on a line element

	/**
	 * Persisted and read back alongside the other settings.
	 */
	private int step = 4;
	private int strokeLength = 4;		//strokes length

	/**
	 * Not saved with this object; StrokeGlue stores the location and copies it in when it attaches
	 * or when its own location changes.
	 */
	private transient double originLocation;								//where to glue the decorations

    public DecorativeStroke(StrokeComponent component, String id, CurveStyle style, CanvasView canvasView, StrokeVariant strokeVariant, int strokesCount) {
        super(component, "stroke", "Stroke", id, style, canvasView);

        this.strokeVariant = strokeVariant;
        this.strokesCount = strokesCount;
    }

    public DecorativeStroke(StrokeComponent component, StorageReadNode node) throws StorageException {
	    super(component, "stroke", "Stroke", node);

        // Falls back to STRAIGHT when the variant node is missing; the counts, step and length
        // have no fallback here.
        strokeVariant = (StrokeVariant) node.getChild("stroke-variant").getObjectOrDefault(StrokeVariant.STRAIGHT);
        strokesCount = node.getChild("strokes").getInt();

	    step = node.getChild("step").getInt();
	    strokeLength = node.getChild("stroke-length").getInt();
    }

    @Override
    public void save(StorageWriteNode node) throws StorageException {
	    super.save(node);

        node.createChild("stroke-variant").put(strokeVariant);
        node.createChild("strokes").setInt(strokesCount);
	    node.createChild("step").setInt(step);
	    node.createChild("stroke-length").setInt(strokeLength);
    }

    public StrokeVariant getStrokeVariant() {
        return strokeVariant;
    }

	public void setStrokeVariant(StrokeVariant strokeVariant) {
		this.strokeVariant = strokeVariant;
		invalidate();
	}

	public int getStrokesCount() {
		return strokesCount;
	}

	public void setStrokesCount(int strokesCount) {
		// Only the upper bound of the current variant is checked, e.g. STRAIGHT allows up to 5, so
		// 6 is rejected.
		if (strokesCount > strokeVariant.getMaxStrokes()) {
			throw new IllegalArgumentException("Stroke "+strokeVariant+" can't be repeated "+strokesCount+" times!");
		}
		this.strokesCount = strokesCount;
		invalidate();
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
		invalidate();
	}

	public int getStrokeLength() {
		return strokeLength;
	}

	public void setStrokeLength(int strokeLength) {
		this.strokeLength = strokeLength;
		invalidate();
	}

	public int nextStrokesCount() {
		// Cycles through 0 to the variant's maximum, e.g. with maximum 5: 2 gives 3 and 5 wraps to
		// 0.
		return (strokesCount + 1) % (1 + strokeVariant.getMaxStrokes());
	}

	public IParametricCurveObject getDecoratedCurve() {
		// The decorated curve is the first parent of the attached glue, so the glue must be
		// attached before calling this.
		return (IParametricCurveObject)((StrokeGlue)getGlue()).getParents().get(0);
	}

	public double getOriginLocation() {
		return originLocation;
	}

	public void setOriginLocation(double originLocation) {
		this.originLocation = originLocation;
		invalidate();
	}

	@Override
	public Visibility getVisibility() {
		Visibility curveVisibility = getDecoratedCurve().getVisibility();

		Visibility topVisibility = super.getVisibility();

		// The stroke is shown no more than its curve is, so hiding the curve hides the stroke.
		return Visibility.min(topVisibility, curveVisibility);
	}
}
