package rus.sketchpad.gui.mathml.views;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.text.BoxView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A box view whose insets are worked out from its content size, so decorations (arrows, scripts)
 * get room around the children. Subclasses give the insets for a content size.
 */
public class InsettedBoxView extends BoxView {
	public InsettedBoxView(Element elem, int axis) {
		super(elem, axis);
	}

	/**
	 * The insets for content of the given size; none by default.
	 */
	protected Insets getInsets(float width, float height) {
		return new Insets(0, 0, 0, 0);
	}

	private void updateInsets(float width, float height) {
		final Insets insets = getInsets(width, height);
		// BoxView keeps insets as shorts, so each inset has to fit in a short.
		setInsets((short) insets.top, (short) insets.left, (short) insets.bottom, (short) insets.right);
	}

	/**
	 * The content is measured without insets first, then the insets for that size are added.
	 */
	@Override
	public float getPreferredSpan(int axis) {
		// The old insets are cleared first so they are not counted into the content size;
		// otherwise the size would grow on each call.
		setInsets((short) 0, (short) 0, (short) 0, (short) 0);
		final float width = super.getPreferredSpan(X_AXIS);
		final float height = super.getPreferredSpan(Y_AXIS);
		updateInsets(width, height);
		// The span returned includes the insets just set.
		return super.getPreferredSpan(axis);
	}

	@Override
	public void setSize(float width, float height) {
		// The size given is the total size. Insets are found for it, then worked out again for the
		// content left inside. For example, width 100 with side insets of 10 each gives insets for
		// width 80.
		final Insets insets = getInsets(width, height);
		updateInsets(width - insets.left - insets.right, height - insets.top - insets.bottom);
		super.setSize(width, height);
	}

	/**
	 * The text colour of this view's element.
	 */
	protected Color getForeground() {
		final Document doc = getDocument();
		if (doc instanceof StyledDocument) {
			return ((StyledDocument) doc).getForeground(getAttributes());
		}
		// For a document that is not styled, the colour is read straight from the attributes.
		return StyleConstants.getForeground(getAttributes());
	}
}
