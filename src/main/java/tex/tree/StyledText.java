/*
 * Lays out and paints one text block's string for one render target. layout splits the string into
 * runs sharing a font, measures the runs and records an x offset for every character boundary. It
 * caches all of this until update clears laidOut. getMetrics, getPoint and paint each lay out
 * first, and the offsets drive hit testing, the selection background and per-character colouring.
 */
package tex.tree;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import app.UiUtils;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.components.FontsUtils;
import rus.sketchpad.gui.text.RenderHints;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.format.FontFormat;

public abstract class StyledText extends AbstractTextListener {
	protected final AbstractTextBlock model;
	protected transient boolean laidOut = false;
	private transient String[] runs;
	private transient Font[] fonts;
	protected transient float width, height, ascent, descent;
	protected transient Element2.Metrics metrics;
	/**
	 * One x position per character boundary, so the length is the string length plus 1; index i is
	 * the left edge of character i.
	 */
	private transient float[] offsets;

	/**
	 * Shared markers for empty text; layout compares runs to EMPTY_STRINGS by identity, and the
	 * one-slot float array still gives index 0 a position.
	 */
	private static final float[] EMPTY_FLOATS = new float[1];
	private static final String[] EMPTY_STRINGS = new String[0];
	private static final Font[] EMPTY_FONTS = new Font[0];

	public StyledText(final AbstractTextBlock owner, final RenderTarget target) {
		super(owner, target);
		model = owner;
	}

	public Element2.Metrics getMetrics() {
		layout();
		return metrics;
	}

	public Element2.Point2 getPoint(final int index) {
		layout();
		return new Element2.Point2(offsets[index], 0);
	}

	public int indexAt(final Element2.Point2 point) {
		// Points at or left of the block's start map to index 0 without laying out.
		if (point.x <= 0)
			return 0;

		layout();
		if (point.x <= offsets[0])
			return 0;
		// Returns the boundary nearest to x within the character it falls in. With offsets 0, 10,
		// 20, x = 14 is 4 from 10 and 6 from 20, so the result is 1. Ties go left, and points past
		// the end give the string length.
		for (int i = 0; i < model.string.length(); i++) {
			final float dist = point.x - offsets[i];
			final float distR = offsets[i+1] - point.x;

			if((dist < 0) || (distR < 0))
				continue;

			return dist <= distR ? i : i + 1;
		}

		return model.string.length();
	}

	@Override
	public void paint(final Graphics2D g, final Rectangle bounds) {
		layout();
		final FontFormat fontFormat = FontFormat.wrap(context.overrideFormat(
			model, model.format));
		// The baseline sits height below the top of bounds, height being the largest run height
		// from layout.
		final int baseLine = bounds.y + (int) height;

		g.setBackground(fontFormat.getBgColour());
		g.setColor(fontFormat.getBgColour());
		g.fill(bounds);

		final int[] selRange = context.selectionRange(model);

		paintSelectionBackground(g, bounds, selRange);

		// Without a selection whole runs are drawn; with one, each character is drawn alone so it
		// can take the selected or the normal colour.
		if (null == selRange)
			paintRuns(g, bounds, fontFormat.getFgColour(), baseLine);
		else
			paintRunsSelected(g, bounds, fontFormat.getFgColour(), baseLine,
				selRange);

		if (fontFormat.isUnderline()) {
			g.setStroke(fontFormat.createStroke());
			g.drawLine(bounds.x, bounds.y + bounds.height - 1, bounds.x
				+ bounds.width, bounds.y + bounds.height - 1);
		}

		super.paint(g, bounds);
	}

	private void paintRuns(final Graphics2D g, final Rectangle bounds, final Color c, final int baseLine) {
		g.setColor(c);
		// offsets are indexed by character, so track where each run starts
		int runStart = 0;
		for (int i = 0; i < runs.length; i++) {
			g.setFont(fonts[i]);
			g.drawString(runs[i], bounds.x + offsets[runStart], baseLine);
			runStart += runs[i].length();
		}
	}

	private void paintRunsSelected(final Graphics2D g, final Rectangle bounds, final Color c, final int baseLine,
		final int[] selRange) {
		final Color selectedColour = UiUtils.selectionForeground();

		int absolutePos = 0;
		for (int i = 0; i < runs.length; i++) {
			g.setFont(fonts[i]);
			// selRange is half-open: positions from selRange[0] up to but not including
			// selRange[1] use the selection colour.
			for (int pos = 0; pos < runs[i].length(); pos++, absolutePos++) {
				g.setColor(absolutePos >= selRange[0]
					&& absolutePos < selRange[1] ? selectedColour : c);
				g.drawChars(
					new char[] { runs[i].charAt(pos) }, 0, 1,
					bounds.x + (int) offsets[absolutePos], baseLine);
			}
		}
	}

	private void paintSelectionBackground(final Graphics2D g,
		final Rectangle bounds, final int[] selRange) {
		if (null == selRange)
			return;

		// Both selection ends are character boundaries, so they index offsets directly.
		final float x1 = offsets[selRange[0]];
		final float x2 = offsets[selRange[1]];

		g.setPaint(UiUtils.selectionBackground());
		g.fillRect(
				bounds.x + (int) x1, bounds.y,
				(int) (x2 - x1), bounds.height);
	}

	@Override
	protected void update() {
		laidOut = false;
	}

	protected void layout() {
		if (laidOut)
			return;

		// Fonts come from the format after the render target's override, so the same block can lay
		// out differently per target.
		final Font font = FontFormat.wrap(
			context.overrideFormat(model, model.format)).getFont();

		splitRuns(model.string, font);

		if (runs == EMPTY_STRINGS) {
			offsets = EMPTY_FLOATS;

			float[] p = FontMetricsUtil.getFontHeightAndDepth(font);

			width = 0.0f;
			height = p[0];
			ascent = p[1];
		} else {
			offsets = new float[1 + model.string.length()];

			Element2.Metrics[] metrics = new Element2.Metrics[runs.length];

			width = FontMetricsUtil.getLeadingOffset(runs[0],
				fonts[0]);
			ascent = height = 0.0f;
			// Each run writes its start offset, then one offset per character. Stepping back one
			// after the run lets the next run's start overwrite the previous run's last offset
			// with the run-measured width. For runs ab and c, offsets[2] first gets lead + w(a) +
			// w(b), then lead + width(ab).
			int offset = 0;
			for (int i = 0; i < runs.length; i++) {
				metrics[i] = measureRun(runs[i], fonts[i]);

				offsets[offset++] = width;
				width += metrics[i].width;
				height = Math.max(height, metrics[i].height);
				ascent = Math.max(ascent, metrics[i].ascent);

				for (int in = 0; in < runs[i].length(); in++, offset++) {
					final String glyph = runs[i].substring(in, in + 1);
					offsets[offset] = offsets[offset - 1]
						+ FontMetricsUtil.getGlyphsWidth(
							glyph, fonts[i]);
				}

				offset--;
			}
		}

		// With neither primary nor secondary hint set and an italic last run, the width grows by
		// half the width of a bar glyph in that font.
		if (isStyled() && fonts != EMPTY_FONTS
			&& fonts[fonts.length - 1].isItalic()) {
			width += measureRun("|",	fonts[fonts.length - 1]).width / 2.0f;
		}

		// descent comes from the base font's mid line, not from the runs.
		descent = FontMetricsUtil.midLine(font);
		metrics = new Element2.Metrics(width, height, ascent, descent);

		laidOut = true;
	}

	private boolean isStyled() {
		// Both hints default to false, so a view with neither set counts as styled.
		return !((Boolean) hints.getHint(RenderHints.SECONDARY_HINT,
			false))
			&& !((Boolean) hints.getHint(RenderHints.PRIMARY_HINT,
				false));
	}

	private void splitRuns(String str, final Font baseFont) {
		if (0 == str.length()) {
			runs = EMPTY_STRINGS;
			fonts = EMPTY_FONTS;
		} else {
			final List runsl = new ArrayList();
			final List fontsl = new ArrayList();
			int len = str.length();
			StringCharacterIterator it = new StringCharacterIterator(str);
			StringBuilder sb = new StringBuilder(len);
	
			// Characters the base font can show gather into one run, and each character needing
			// another font becomes a single-character run. For xyz where only y needs another
			// font, the runs are x, y, z with fonts base, other, base; fonts are compared by
			// identity.
			for (int i = 0; i < str.length(); i++) {
				Font ff = FontsUtils.findAppropriateFont(it,
					i, i + 1, baseFont);
				if (null == ff)
					ff = baseFont;
	
				if (baseFont != ff) {
					if (0 != sb.length()) {
						runsl.add(sb.toString());
						fontsl.add(baseFont);
						len -= sb.length();
					}
	
					runsl.add(new String(new char[] { model.string.charAt(i) }));
					fontsl.add(ff);
					sb = new StringBuilder(len);
				} else {
					sb.append(str.charAt(i));
				}
			}
	
			if (0 != sb.length()) {
				runsl.add(sb.toString());
				fontsl.add(baseFont);
			}
	
			runs = new String[runsl.size()];
			runs = (String[]) runsl.toArray(runs);
	
			fonts = new Font[fontsl.size()];
			fonts = (Font[]) fontsl.toArray(fonts);
		}
	}

	private Element2.Metrics measureRun(final String run, final Font font) {
		final float[] p = FontMetricsUtil.getFontHeightAndDepth(font);
		final float fas = FontMetricsUtil.getGlyphsWidth(run, font);
		final float _height = p[0];
		final float _ascent = p[1];
		final float _descent = 0;

		return new Element2.Metrics( fas, _height, _ascent, _descent	);
	}

}
