package rus.sketchpad.gui.mathml;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;

/**
 * Renders html labels of components: html text gets a root view in the component's "html" client
 * property, any other text clears it.
 */
public final class MathMLRenderers {
	private MathMLRenderers() {
	}

	public static void updateRenderer(JComponent component, String text) {
		// html.disable is set by the TeX rendering, which puts its own views there; for html
		// text the Swing html renderer takes over again.
		component.putClientProperty("html.disable", Boolean.FALSE);
		BasicHTML.updateRenderer(component, text);
	}
}
