package rus.sketchpad.gui.mathml;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.StringReader;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.gui.mathml.editorkit.MathMLEditorKit;
import rus.sketchpad.view.ObjectFormatters;

/**
 * Renders html labels of components: html text gets a root view in the component's "html" client
 * property, any other text clears it. The text is laid out by the program's editor kit, so
 * &lt;formula&gt; tags (as in undo descriptions that name objects) are drawn as formulas, which
 * Swing's own html renderer would drop.
 */
public final class MathMLRenderers {
	private static final Log log = LogFactory.getLog(MathMLRenderers.class);

	/**
	 * One kit serves every label. Each label still gets its own document.
	 */
	private static final MathMLEditorKit kit = new MathMLEditorKit();

	private MathMLRenderers() {
	}

	public static void updateRenderer(JComponent component, String text) {
		// html.disable keeps Swing's html renderer from replacing the view set here.
		component.putClientProperty("html.disable", Boolean.TRUE);
		View old = (View) component.getClientProperty(BasicHTML.propertyKey);
		// Text that does not start with an html tag gives no view, so the component paints it as
		// plain text.
		View view = BasicHTML.isHTMLString(text) ? createView(component, text) : null;
		// Detaches the children of the replaced root so they no longer point at it.
		if (old != null && old != view) {
			for (int i = 0; i < old.getViewCount(); i++)
				old.getView(i).setParent(null);
		}
		// Written even when null, which clears the view left by earlier html text.
		component.putClientProperty(BasicHTML.propertyKey, view);
	}

	/**
	 * The document takes the component's font and colour, its names resolver and formatter (for
	 * the formulas' object names) and its "html.base".
	 */
	private static View createView(JComponent c, String html) {
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		Font font = c.getFont();
		Color fg = c.getForeground();
		// E.g. a bold 12 pt Dialog font in black gives "body { font-family: Dialog; font-size:
		// 12pt; font-weight: 700; color: #000000; }".
		StringBuilder rule = new StringBuilder("body {");
		if (font != null) {
			rule.append(" font-family: ").append(font.getFamily()).append("; font-size: ").append(font.getSize()).append("pt;");
			rule.append(font.isBold() ? " font-weight: 700;" : " font-weight: normal;");
			if (font.isItalic())
				rule.append(" font-style: italic;");
		}
		if (fg != null)
			rule.append(String.format(" color: #%06x;", fg.getRGB() & 0xFFFFFF));
		doc.getStyleSheet().addRule(rule.append(" }").toString());
		// A charset meta tag in the text then cannot stop the reading of the string.
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		// Tags the kit does not know are not kept in the document.
		doc.setPreservesUnknownTags(false);
		Object base = c.getClientProperty("html.base");
		if (base instanceof URL)
			doc.setBase((URL) base);
		ObjectFormatters.setNamesResolver(doc, ObjectFormatters.namesResolverFor(c));
		ObjectFormatters.setObjectFormatter(doc, ObjectFormatters.objectFormatterFor(c));
		try {
			kit.read(new StringReader(html), doc, 0);
		} catch (Exception e) {
			// The failure is only logged. The view is still built from whatever the document
			// holds.
			log.warn("Can't read html '" + html + "'", e);
		}
		ViewFactory factory = kit.getViewFactory();
		return new Renderer(c, factory, factory.create(doc.getDefaultRootElement()));
	}

	/**
	 * Root of the html views, hosted by the component rather than by a text component: it hands
	 * everything to its one child and sends layout changes to the component.
	 */
	private static final class Renderer extends View {
		private final JComponent host;
		private final ViewFactory factory;
		private final View view;
		private float width;

		Renderer(JComponent host, ViewFactory factory, View view) {
			// Has no element of its own. The host component stands in as its container.
			super(null);
			this.host = host;
			this.factory = factory;
			this.view = view;
			view.setParent(this);
			// Starts at the natural size, so the X preference is the text's own width until
			// setSize is given another.
			setSize(view.getPreferredSpan(X_AXIS), view.getPreferredSpan(Y_AXIS));
		}

		public AttributeSet getAttributes() {
			return null;
		}

		public float getPreferredSpan(int axis) {
			// The X preference is the last width passed to setSize. Y follows the child laid out
			// at that width.
			return axis == X_AXIS ? width : view.getPreferredSpan(axis);
		}

		public float getMinimumSpan(int axis) {
			return view.getMinimumSpan(axis);
		}

		public float getMaximumSpan(int axis) {
			// No upper bound, so the host may stretch it.
			return Integer.MAX_VALUE;
		}

		public float getAlignment(int axis) {
			return view.getAlignment(axis);
		}

		/**
		 * There is no view above this root, so changes reach the host as revalidate and repaint.
		 */
		public void preferenceChanged(View child, boolean width, boolean height) {
			host.revalidate();
			host.repaint();
		}

		public void paint(Graphics g, Shape allocation) {
			Rectangle r = allocation.getBounds();
			// Lays the child out to the painted bounds first.
			view.setSize(r.width, r.height);
			view.paint(g, allocation);
		}

		public void setParent(View parent) {
			// A root: its parent is always null, and the host is reached through getContainer.
			throw new Error("Can't set parent on root view");
		}

		public int getViewCount() {
			return 1;
		}

		public View getView(int n) {
			return view;
		}

		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			return view.modelToView(pos, a, b);
		}

		public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) throws BadLocationException {
			return view.modelToView(p0, b0, p1, b1, a);
		}

		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			return view.viewToModel(x, y, a, bias);
		}

		public Document getDocument() {
			return view.getDocument();
		}

		public int getStartOffset() {
			return view.getStartOffset();
		}

		public int getEndOffset() {
			return view.getEndOffset();
		}

		public Element getElement() {
			return view.getElement();
		}

		public void setSize(float width, float height) {
			// Kept for getPreferredSpan along X.
			this.width = width;
			view.setSize(width, height);
		}

		public Container getContainer() {
			return host;
		}

		public ViewFactory getViewFactory() {
			return factory;
		}
	}
}
