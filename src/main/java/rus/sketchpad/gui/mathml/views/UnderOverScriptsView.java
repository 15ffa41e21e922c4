package rus.sketchpad.gui.mathml.views;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * As the base of our underscript is the main child, it becomes tricky how to
 * render underscript so that if they're wider than base, they're allowed to be
 * laid out respectively too. We're not taking baseline alignment into account.
 * So the policy is still same : we layout underscripts so that they're all within the same priority box.
 * We pass that box to the servicing classes which appropriately return sizes.
 */
public class UnderOverScriptsView extends InsettedBoxView
{
	private static final Log LOG = LogFactory.getLog(UnderOverScriptsView.class);

	private static final Insets INSETS = new Insets(0, 0, 0, 0);
	/**
	 * isUnder[i - 1] tells whether child i sits below (true) or above (false) the base. The
	 * element must have exactly one more child than the array has entries.
	 */
	private final boolean[] isUnder;
	private final Rectangle frame = new Rectangle();

	public UnderOverScriptsView(Element elem, boolean[] isUnder)
	{
		super(elem, View.X_AXIS);
		this.isUnder = isUnder;
		if (elem.getElementCount() != (isUnder.length + 1))
		{
			throw new IllegalArgumentException("UnderOverScripts should have " + (isUnder.length + 1) + " children but got "
					+ elem.getElementCount());
		}
	}

	/**
	 * The preferred span is the widest of the main child and the scaled scripts.
	 * Also see comment of the class
	 */
	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements sr)
	{
		float preferredSpan;

		preferredSpan = getView(0).getPreferredSpan(axis);
		// now take the scaled spans of the under- and over-scripts into account
		int n = getViewCount();

		for (int i = 1; i < n; i++)
		{
			// Scripts are measured at half size, so a script twice as wide as the base just fits,
			// and anything wider widens the box.
			preferredSpan = Math.max(preferredSpan, 0.5f * getView(i).getPreferredSpan(axis));
		}

		if (sr == null)
		{
			sr = new SizeRequirements();
		}
		sr.preferred = (int) preferredSpan;
		sr.minimum = sr.preferred;
		sr.maximum = sr.preferred;
		sr.alignment = 0;
		return sr;
	}

	/**
	 * We center all children within the widest span, so a narrow script
	 * sits centered over or under the main element.
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
	{
		float preferredSpan = getView(0).getPreferredSpan(axis);
		int finalSpan = (int) preferredSpan;

		offsets[0] = 0;
		spans[0] = (int) preferredSpan;

		// now calculate spans and widths for under- and over-scripts
		// children arrays
		int n = getViewCount();

		for (int i = 1; i < n; i++)
		{
			View v = getView(i);
			float spanToUse = v.getPreferredSpan(axis);
			if (isUnder[i - 1])
			{
				// Both branches start the script at zero. The centring loop below sets the final
				// offsets.
				offsets[i] = 0;
				spans[i] = (int) (0.5f * spanToUse);
			}
			else
			{
				offsets[i] = 0;
				spans[i] = (int) (0.5f * spanToUse);
			}
			finalSpan = Math.max(spans[i], finalSpan);
		}

		// Every child, including the base, is centred in the widest span. For example, with
		// finalSpan 30 and a script span of 10, the script offset is 10.
		for (int i = 0; i < n; i++)
		{
			offsets[i] = (finalSpan - spans[i]) / 2;
		}
	}

	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements sr)
	{
		if (sr == null)
		{
			sr = new SizeRequirements();
		}

		// The baseline is from the first one
		View mainChild = getView(0);
		float alignment = mainChild.getAlignment(axis);
		float leading = 0f;
		float trailing = 0f;

		float preferredSpan = mainChild.getPreferredSpan(axis);

		sr.alignment = 0.5f;

		leading = preferredSpan * alignment;

		trailing = preferredSpan - leading;

		float mainTrailing = trailing;
		float mainLeading = leading;

		for (int i = 1, n = getViewCount(); i < n; i++)
		{
			View v = getView(i);
			float childSpan = v.getPreferredSpan(axis) * 0.5f;

			if (isUnder[i - 1])
			{
				// Scripts on the same side do not stack. Only the tallest underscript or
				// overscript adds to that side's extent.
				trailing = Math.max(trailing, mainTrailing + childSpan);
			}
			else
			{
				leading = Math.max(leading, mainLeading + childSpan);
			}
		}

		sr.preferred = Math.round(Math.min(leading + trailing, Integer.MAX_VALUE));
		float leadingMin = leading;
		float leadingMax = leading;
		float trailingMin = trailing;
		float trailingMax = trailing;
		if (sr.preferred > 0)
		{
			sr.alignment = leading / sr.preferred;
		}
		// Exact 0 or 1 alignments avoid the divisions by alignment or by 1 - alignment below.
		if (sr.alignment == 0.0f)
		{
			sr.minimum = Math.round(trailingMin);
			sr.maximum = Math.round(trailingMax);
		}
		else if (sr.alignment == 1.0f)
		{
			sr.minimum = Math.round(leadingMin);
			sr.maximum = Math.round(leadingMax);
		}
		else
		{
			sr.minimum = Math.round(Math.max(leadingMin / sr.alignment, trailingMin / (1.0f - sr.alignment)));
			sr.maximum = Math.round(Math.min(leadingMax / sr.alignment, trailingMax / (1.0f - sr.alignment)));
			sr.maximum = Math.max(sr.minimum, sr.maximum);
			sr.minimum = Math.min(sr.minimum, sr.maximum);
		}
		return sr;
	}

	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
	{
		super.layoutMinorAxis(targetSpan, axis, offsets, spans);

		// underscripts go below the base, overscripts above it
		float leadingOffset = offsets[0];
		float trailingOffset = offsets[0] + spans[0];

		for (int i = 1; i < offsets.length; i++)
		{
			float span = spans[i] * 0.5f;
			if (isUnder[i - 1])
			{
				// An underscript starts at the bottom edge of the base. An overscript ends at the
				// base's top edge, so its offset is the top minus its scaled span.
				offsets[i] = (int) trailingOffset;
				spans[i] = (int) span;
			}
			else
			{
				offsets[i] = (int) (leadingOffset - span);
				spans[i] = (int) span;
			}
		}
	}

	protected void updateChildSizes()
	{
		int n = getViewCount();

		View mainChild = getView(0);
		int startWidth = getSpan(View.X_AXIS, 0);
		int startHeight = getSpan(View.Y_AXIS, 0);
		mainChild.setSize(startWidth, startHeight);
		for (int i = 1; i < n; i++)
		{
			View v = getView(i);
			startWidth = getSpan(View.X_AXIS, i);
			startHeight = getSpan(View.Y_AXIS, i);
			// The child receives double its allocated size, matching the 0.5 scale applied when it
			// is painted.
			v.setSize(startWidth / 0.5f, startHeight / 0.5f);
		}
	}

	protected void paintChild(Graphics g, Rectangle alloc, int index)
	{
		if (index == 0)
		{
			super.paintChild(g, alloc, index);
		}
		else
		{
			Graphics2D g2d = (Graphics2D) g;
			AffineTransform originalTransform = g2d.getTransform();

			g2d.translate(alloc.x, alloc.y);
			g2d.scale(0.5f, 0.5f);
			frame.setFrame(0, 0, alloc.width / 0.5f, alloc.height / 0.5f);
			DebugUtils.drawBounds(g2d, frame, DebugUtils.OUTER_BOUNDS_COLOR);
			super.paintChild(g, frame, index);
			// The transform is restored so later painting is not left scaled.
			g2d.setTransform(originalTransform);
		}
	}

	protected Insets getInsets(float width, float height)
	{
		return INSETS;
	}
}
