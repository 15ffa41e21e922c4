/*
 * Lays out a base element followed by any number of scripts, each placed at half size either at
 * the lower right (subscript) or upper right (superscript) of the base, as chosen by the flag
 * array. Widths come from two running cursors that both start at the base's right edge, one per
 * kind of script, so subscripts and superscripts stack side by side in parallel rows. Heights grow
 * the base's leading or trailing part wherever a script sticks out. Layout stores half-size slots,
 * updateChildSizes gives each script twice its slot, and paintChild halves the graphics so the
 * script draws at full size into its slot.
 */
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

public class SubSuperScriptsView extends InsettedBoxView
{
	private static final Log LOG = LogFactory.getLog(SubSuperScriptsView.class);

	public static final Insets INSETS = new Insets(0, 0, 0, 0);
	public static final float POWER_SCALE = 0.5f;

	/**
	 * Entry i - 1 describes child i and is true for a subscript; child 0 is the base and has no
	 * entry.
	 */
	private final boolean[] isSubscript;
	/**
	 * Reused by every scaled paintChild call instead of allocating a rectangle per paint.
	 */
	private final Rectangle frame = new Rectangle();

	public SubSuperScriptsView(Element elem, boolean[] isSubscript)
	{
		super(elem, View.X_AXIS);
		this.isSubscript = isSubscript;

		// A mismatch would make isSubscript[i - 1] skip children or run past the array in the
		// layout loops.
		if (elem.getElementCount() != (isSubscript.length + 1))
		{
			throw new IllegalArgumentException("Subscript should have " + (isSubscript.length + 1) + " children but got "
					+ elem.getElementCount());
		}
	}

	protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements sr)
	{
		View mainChild = getView(0);
		float superscriptSpan;
		float subscriptSpan;

		// Both rows start at the base width and each script adds half its preferred width to its
		// own row; the wider row wins, so a base of 20 with a subscript of 10 and a superscript of
		// 16 gives rows 25 and 28 and a preferred width of 28.
		subscriptSpan = superscriptSpan = mainChild.getPreferredSpan(axis);
		for (int i = 1, n = getViewCount(); i < n; i++)
		{
			View child = getView(i);
			if (isSubscript[i - 1])
			{
				subscriptSpan += POWER_SCALE * child.getPreferredSpan(axis);
			}
			else
			{
				superscriptSpan += POWER_SCALE * child.getPreferredSpan(axis);
			}
		}

		if (sr == null)
		{
			sr = new SizeRequirements();
		}
		sr.preferred = (int) Math.max(subscriptSpan, superscriptSpan);
		// All three sizes are equal, so the box never stretches or shrinks horizontally.
		sr.minimum = sr.preferred;
		sr.maximum = sr.preferred;
		sr.alignment = 0;
		return sr;
	}

	/**
	 * The superscript spans horizontally start from the right of the children preceding it
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
	{
		float mainChildSpan = getView(0).getPreferredSpan(axis);
		offsets[0] = 0;
		spans[0] = (int) mainChildSpan;

		// now calculate spans and offsets for super- and sub-scripts
		// children arrays
		int n = getViewCount();

		// With a base of 20 and scripts sub 10, sup 16, sub 8 in that order, the offsets come out
		// as 20, 20 and 25.
		float nextSuperscriptOffset = offsets[0] + spans[0];
		float nextSubscriptOffset = offsets[0] + spans[0];

		for (int i = 1; i < n; i++)
		{
			View v = getView(i);
			float spanToUse = v.getPreferredSpan(axis);

			if (isSubscript[i - 1])
			{
				offsets[i] = (int) nextSubscriptOffset;
				spans[i] = (int) (spanToUse * POWER_SCALE);
				// The cursor advances by the truncated span, so consecutive scripts of the same
				// kind touch without gaps.
				nextSubscriptOffset = (int) Math.min(nextSubscriptOffset + spans[i], Integer.MAX_VALUE);
			}
			else
			{
				offsets[i] = (int) nextSuperscriptOffset;
				spans[i] = (int) (spanToUse * POWER_SCALE);
				nextSuperscriptOffset = (int) Math.min(nextSuperscriptOffset + spans[i], Integer.MAX_VALUE);
			}
		}
	}

	protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements sr)
	{
		if (sr == null)
		{
			sr = new SizeRequirements();
		}

		// The baseline is the baseline of the main child
		View mainChild = getView(0);
		float alignment = mainChild.getAlignment(axis);
		float minLeading = 0f;
		float minTrailing = 0f;
		float leading = 0f;
		float trailing = 0f;
		float maxLeading = 0f;
		float maxTrailing = 0f;

		float mainSpan = mainChild.getPreferredSpan(axis);
		float mainMin = mainChild.getMinimumSpan(axis);
		float mainMax = mainChild.getMaximumSpan(axis);

		// Kept only if the preferred height works out to zero; otherwise it is replaced by the
		// share taken by leading.
		sr.alignment = 0.5f;

		minLeading = mainMin * alignment;
		leading = mainSpan * alignment;
		maxLeading = mainMax * alignment;

		minTrailing = mainMin - minLeading;
		trailing = mainSpan - leading;
		maxTrailing = mainMax - maxLeading;

		// A script reaches past the base by its halved height less a third of the base, or by half
		// its halved height if that is more. Base 30 centred gives trailing 15; a subscript of 60
		// halves to 30, offset 20, trailing 35; one of 20 halves to 10, offset 0, trailing 20. The
		// max against the base value means the tallest script on a side decides, not their sum.
		float subscriptMinHeight = mainSpan / 3;
		float mainTrailing = trailing;
		float mainLeading = leading;

		for (int i = 1, n = getViewCount(); i < n; i++)
		{
			View v = getView(i);
			float childSpan = v.getPreferredSpan(axis) * POWER_SCALE;
			float offset = childSpan - subscriptMinHeight;

			if (isSubscript[i - 1])
			{
				if (offset >= childSpan / 2)
				{
					trailing = Math.max(trailing, mainTrailing + offset);
				}
				else
				{
					trailing = Math.max(trailing, mainTrailing + childSpan / 2);
				}
			}
			else if (offset >= childSpan / 2)
			{
				leading = Math.max(leading, mainLeading + offset);
			}
			else
			{
				leading = Math.max(leading, mainLeading + childSpan / 2);
			}
		}

		// Minimum and maximum collapse to the preferred leading and trailing, so the height is
		// fixed; the alignment 0 and 1 branches avoid dividing by zero.
		sr.preferred = Math.round(Math.min(leading + trailing, Integer.MAX_VALUE));
		minLeading = leading;
		maxLeading = leading;
		minTrailing = trailing;
		maxTrailing = trailing;
		if (sr.preferred > 0)
		{
			sr.alignment = leading / sr.preferred;
		}
		if (sr.alignment == 0.0f)
		{
			sr.minimum = Math.round(minTrailing);
			sr.maximum = Math.round(maxTrailing);
		}
		else if (sr.alignment == 1.0f)
		{
			sr.minimum = Math.round(minLeading);
			sr.maximum = Math.round(maxLeading);
		}
		else
		{
			sr.minimum = Math.round(Math.max(minLeading / sr.alignment, minTrailing / (1.0f - sr.alignment)));
			sr.maximum = Math.round(Math.min(maxLeading / sr.alignment, maxTrailing / (1.0f - sr.alignment)));
			sr.maximum = Math.max(sr.minimum, sr.maximum);
			sr.minimum = Math.min(sr.minimum, sr.maximum);
		}
		return sr;
	}

	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
	{
		super.layoutMinorAxis(targetSpan, axis, offsets, spans);

		// Scripts whose halved span reaches a third of the base start two thirds down (sub) or end
		// a third down (super); smaller ones are centred on the base's bottom or top edge. With a
		// base at 0 of height 30, a span of 20 halves to 10 and starts at 20; a span of 12 halves
		// to 6 and starts at 27.
		float subscriptlingpt = spans[0] / 3f;
		float trailingOffset = offsets[0] + (spans[0] * 2f) / 3f;
		float leadingOffset = offsets[0] + (spans[0] * 1f) / 3f;

		for (int i = 1; i < offsets.length; i++)
		{
			float span = spans[i] * POWER_SCALE;
			if (isSubscript[i - 1])
			{
				if (span >= subscriptlingpt)
				{
					offsets[i] = (int) trailingOffset;
				}
				else
				{
					offsets[i] = (int) (offsets[0] + spans[0] - span / 2);
				}
				spans[i] = (int) span;
			}
			else
			{
				if (span >= subscriptlingpt)
				{
					offsets[i] = (int) (leadingOffset - span);
				}
				else
				{
					offsets[i] = (int) (offsets[0] - span / 2);
				}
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
			// Twice the slot, because paintChild draws the script under a half scale; the base
			// keeps its slot size.
			v.setSize(startWidth / POWER_SCALE, startHeight / POWER_SCALE);
		}
	}

	protected void paintChild(Graphics g, Rectangle alloc, int index)
	{
		// The base paints unscaled at its own allocation.
		if (index == 0)
		{
			super.paintChild(g, alloc, index);
		}
		else
		{
			// TODO: decide whether we should calculate in layout our correcponding coordinates
			// as they're later deflated here, and then translated back to the ones we got
			Graphics2D g2d = (Graphics2D) g;
			// Saved so the translate and scale apply only to this script and do not carry over to
			// later children.
			AffineTransform originalTransform = g2d.getTransform();

			g2d.translate(alloc.x, alloc.y);
			g2d.scale(POWER_SCALE, POWER_SCALE);
			// The frame is in the scaled coordinate space after translate and scale. Its width and
			// height are the allocation's values divided by the scale, which is the child's full size.
			frame.setFrame(0, 0, alloc.width / POWER_SCALE, alloc.height / POWER_SCALE);
			DebugUtils.drawBounds(g2d, frame, DebugUtils.OUTER_BOUNDS_COLOR);
			super.paintChild(g, frame, index);
			g2d.setTransform(originalTransform);
		}
	}

	protected Insets getInsets(float width, float height)
	{
		// The same zero insets on every call, so nothing is reserved around the base or its
		// scripts.
		return INSETS;
	}
}
