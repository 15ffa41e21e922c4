/*
 * Lays out and paints a RichText by loading its text into a non-editable, off-screen JEditorPaneEx
 * and using the pane's root Swing View. Paint and measure first apply the font, then rebuild the
 * layout, so the root view always matches the last font set. Horizontal space includes half the
 * font's nullskip width as a margin.
 */
package app.textview;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Dimension2D;

import javax.swing.text.View;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import richtext.NamesResolver;
import richtext.ObjectFormatter;
import richtext.RichText;
import richtext.TextLayout;
import rus.sketchpad.gui.components.FontMetricsUtil;
import rus.sketchpad.gui.components.JEditorPaneEx;
import rus.sketchpad.gui.components.helpers.StaticCaret;
import rus.sketchpad.model.ScreenSize;
import rus.sketchpad.view.ObjectFormatters;

public class EditorPaneView implements TextLayout {

	private static final Log	log	= LogFactory.getLog(EditorPaneView.class);

	private final RichText		document;
	private final JEditorPaneEx	editor	= new JEditorPaneEx();
	/**
	 * Replaced on every refreshLayout, so it is never held across a font change.
	 */
	private transient View		rootView;
	private final transient Rectangle	bounds;

	public EditorPaneView(final RichText document, final NamesResolver resolver, final ObjectFormatter formatter) {

		editor.setMargin(new Insets(2, 2, 2, 2));
		editor.setEditable(false);
		editor.setCaret(new StaticCaret());
		bounds = new Rectangle();

		this.document = document;
		// The content type must be set before setText so that the right editor kit parses the
		// text.
		editor.setContentType(document.getMode().getContentType());
		ObjectFormatters.attachResolver(editor, resolver);
		ObjectFormatters.attachFormatter(editor, formatter);
		editor.setText(document.getText());
		refreshLayout();
	}

	/**
	 * Invalidating and then asking for the preferred size forces the pane to lay out again before
	 * its root view is taken.
	 */
	private void refreshLayout() {
		editor.invalidate();
		editor.getPreferredSize();
		rootView = ObjectFormatters.unwrapRoot(editor.getUI().getRootView(editor));
	}

	public void paint(final Graphics2D g, final Font font, final Color color, final Rectangle rectangle) {
		editor.setFont(font);
		editor.setForeground(color);
		refreshLayout();
		final int leftMargin = (int) (FontMetricsUtil.nullskipForFont(font) / 2f);
		// Inset from the paint rectangle by half the font's nullskip on the left.
		bounds.setBounds(rectangle.x + leftMargin, rectangle.y, rectangle.width - leftMargin, rectangle.height);
		g.setPaint(color);
		rootView.paint(g, rectangle);
	}

	public Dimension2D measure(final Font font) {
		editor.setFont(font);
		refreshLayout();
		final float marginX = FontMetricsUtil.nullskipForFont(font) / 2f;
		// The margin is added on both sides. A margin of 3 and a span of 100 give a width of 106.
		final float width = marginX * 2 + rootView.getPreferredSpan(View.X_AXIS);
		final float height = rootView.getPreferredSpan(View.Y_AXIS);
		return new ScreenSize(width, height);
	}

	public double getAlignmentX() {
		return rootView.getAlignment(View.X_AXIS);
	}

	public double getAlignmentY() {
		return rootView.getAlignment(View.Y_AXIS);
	}
}
