/*
 * Key listener that, on Ctrl+Enter, hands the console's text to JSConsole only when Rhino judges
 * it a complete compilable unit, then focuses the text component.
 */
package rus.sketchpad.gui.components.scripteditor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.mozilla.javascript.Context;

/**
 * Handler to detect CTRL+ENTER at text areas and add text from it into console
 */
class JSConsoleClosure extends KeyAdapter {

	private final JSConsole console;
	
	JSConsoleClosure(JSConsole console) {
		super();
		this.console = console;
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode()==KeyEvent.VK_ENTER && e.isControlDown()) {
			String source = JSConsole._access$000(console).getText();
			Context cx = Context.enter();
			try {
				// Incomplete source, such as an unclosed brace, returns here and leaves the text
				// in place for further typing.
				if (!cx.stringIsCompilableUnit(source)) return;
			} finally {
				// Keeps each Context.enter paired with an exit, even on the early return.
				Context.exit();
			}
			// The text is cleared only when _access$100 returns true; focus is requested in either
			// case.
			if (JSConsole._access$100(console, source)) JSConsole._access$000(console).setText("");
			JSConsole._access$000(console).requestFocus();
		}
	}
}
