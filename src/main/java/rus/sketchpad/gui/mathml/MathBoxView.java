package rus.sketchpad.gui.mathml;

import javax.swing.SizeRequirements;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * A box view for math content whose size requests are kept in fields that subclasses reach, so
 * they can add decorations (insets) to the requests and lay the children out accordingly.
 * Children are aligned on their baselines (alignment) along the minor axis.
 */
public class MathBoxView extends BoxView {
	/** The requirements along the major axis (the box axis), valid while majorReqValid. */
	protected SizeRequirements majorRequest;
	/** The requirements along the minor axis, valid while minorReqValid. */
	protected SizeRequirements minorRequest;
	protected boolean majorReqValid;
	protected boolean minorReqValid;

	public MathBoxView(Element elem, int axis) {
		super(elem, axis);
	}

	/**
	 * Brings the cached requirements up to date; both axes are computed together, so subclasses
	 * that adjust them see a consistent pair.
	 */
	protected void checkRequests(int axis) {
		// Only the range is checked. Both axes are brought up to date whichever one is asked for.
		if (axis != X_AXIS && axis != Y_AXIS) {
			throw new IllegalArgumentException("Invalid axis: " + axis);
		}
		if (!majorReqValid) {
			majorRequest = calculateMajorAxisRequirements(getAxis(), majorRequest);
		}
		if (!minorReqValid) {
			minorRequest = calculateMinorAxisRequirements(getAxis() == X_AXIS ? Y_AXIS : X_AXIS, minorRequest);
		}
		majorReqValid = true;
		minorReqValid = true;
	}

	private SizeRequirements request(int axis) {
		checkRequests(axis);
		return axis == getAxis() ? majorRequest : minorRequest;
	}

	private float marginSpan(int axis) {
		return axis == X_AXIS ? getLeftInset() + getRightInset() : getTopInset() + getBottomInset();
	}

	@Override
	public float getPreferredSpan(int axis) {
		// Insets are added here, so the stored requests cover only the content.
		return request(axis).preferred + marginSpan(axis);
	}

	@Override
	public float getMinimumSpan(int axis) {
		return request(axis).minimum + marginSpan(axis);
	}

	@Override
	public float getMaximumSpan(int axis) {
		return request(axis).maximum + marginSpan(axis);
	}

	@Override
	public float getAlignment(int axis) {
		// Alignment is given without any inset adjustment.
		return request(axis).alignment;
	}

	@Override
	public int getResizeWeight(int axis) {
		final SizeRequirements r = request(axis);
		// Weight 1 when the span can change at all, 0 when minimum, preferred and maximum are
		// equal.
		return r.preferred != r.minimum || r.preferred != r.maximum ? 1 : 0;
	}

	@Override
	public void preferenceChanged(View child, boolean width, boolean height) {
		// Maps the width and height flags onto the major and minor axes. For an X_AXIS box, width
		// is the major axis.
		final boolean majorChanged = getAxis() == X_AXIS ? width : height;
		final boolean minorChanged = getAxis() == X_AXIS ? height : width;
		if (majorChanged) {
			majorReqValid = false;
		}
		if (minorChanged) {
			minorReqValid = false;
		}
		// Still passed on, so BoxView resets its own layout state and the parent hears of the
		// change.
		super.preferenceChanged(child, width, height);
	}

	@Override
	public void replace(int index, int length, View[] elems) {
		// New or removed children change both requests.
		super.replace(index, length, elems);
		majorReqValid = false;
		minorReqValid = false;
	}

	@Override
	public void setAxis(int axis) {
		// Keeping the same axis keeps the stored requests.
		if (axis != getAxis()) {
			majorReqValid = false;
			minorReqValid = false;
		}
		super.setAxis(axis);
	}

	/**
	 * Along the minor axis the children share a baseline.
	 */
	@Override
	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
		// The children's alignments set the shared baseline, and the result's alignment is its
		// position.
		return baselineRequirements(axis, r);
	}

	@Override
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		baselineLayout(targetSpan, axis, offsets, spans);
	}
}
