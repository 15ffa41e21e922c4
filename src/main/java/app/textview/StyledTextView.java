/*
 * Renders and measures a TexText formula document through a ComponentRenderer, acting as that
 * renderer's RenderTarget. Each element's own format is combined with a chain of defaults.
 * styleOverrides falls back to baseStyles, which sits on the element's format and a default style
 * holding the caller's font and colour. Paint and measure update that default style, then notify
 * the document root so elements pick up the change before the renderer runs.
 */
package app.textview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import app.colors.TexText;
import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import richtext.TextLayout;
import rus.sketchpad.gui.text.ComponentRenderer;
import rus.sketchpad.gui.text.RenderTarget;
import rus.sketchpad.gui.text.format.DefaultingFormat;
import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.FormatUtils;
import rus.sketchpad.model.ScreenSize;
import tex.Formula;
import tex.tree.Block;
import tex.tree.Element2;
import tex.tree.Element2.Metrics;

public class StyledTextView implements TextLayout, RenderTarget {

	private static final Log	log	= LogFactory.getLog(StyledTextView.class);

	private final RichText			document;
	private final Formula			documentModel;
	private final ComponentRenderer	renderer;

	/**
	 * Holds the font name, size and colour passed to paint or measure, and is shared by every
	 * element's format chain.
	 */
	private final FontFormat		defaultStyle	= new FontFormat();
	private final DefaultingFormat	baseStyles		= new DefaultingFormat();
	private final DefaultingFormat	styleOverrides	= new DefaultingFormat();

	public StyledTextView(final RichText document, final NamesResolver resolver, final ObjectFormatter formatter) throws Exception {
		// Default priority is set differently on the two layers: on for baseStyles, off for
		// styleOverrides.
		baseStyles.setPrioritizeDefaults(true);
		styleOverrides.setPrioritizeDefaults(false);

		this.document = document;
		// The document must be a TexText, otherwise the cast fails.
		this.documentModel = ((TexText) document).getDocument();
		this.renderer = documentModel.createRenderer(this);

		final FontFormat defaults = FontFormat.wrap(Formula.getDefaults());
		baseStyles.setDefault(defaultStyle);
		styleOverrides.setDefault(defaults);
		styleOverrides.setBase(baseStyles);
	}


	public void paint(final Graphics2D g, final Font font, final Color color, final Rectangle rectangle) {
		applyFont(font);
		defaultStyle.setForegroundColour(color);
		defaultStyle.setBGOpacity(0);
		FormatUtils.fireChanged(documentModel.getRoot(), this);
		renderer.paint(g, rectangle);
	}

	public Dimension2D measure(final Font font) {
		applyFont(font);
		FormatUtils.fireChanged(documentModel.getRoot(), this);
		final Metrics metrics = renderer.measure();
		// The height includes the ascent, because the metrics split the vertical extent into these
		// two parts.
		return new ScreenSize(metrics.width, metrics.height + metrics.ascent);
	}

	private void applyFont(final Font font) {
		defaultStyle.setFontName(font.getName());
		defaultStyle.setFontSize(font.getSize());
	}

	public double getAlignmentX() {
		return 0;
	}

	public double getAlignmentY() {
		final Metrics metrics = renderer.measure();
		// The share of the total vertical extent taken by height.
		return metrics.height / (metrics.ascent + metrics.height);
	}


	public float renderingAreaWidth() {
		// Reports no width limit to the renderer.
		return Float.MAX_VALUE;
	}

	public void mustBeRerendered() {
	}

	/**
	 * Each call rebinds baseStyles to the caller's format and returns the same styleOverrides
	 * object. The result therefore reflects only the most recent notifier.
	 */
	public Format2 overrideFormat(final Element2 notifier, final Format2 master) {
		baseStyles.setBase(master);
		return styleOverrides;
	}

	public int[] selectionRange(final Block block) {
		// Reports that no block has a selection.
		return null;
	}
}
