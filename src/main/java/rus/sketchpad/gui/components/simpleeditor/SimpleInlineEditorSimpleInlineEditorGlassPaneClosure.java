/*
 * Key listener on the inline editor's glass pane that passes the sheet to the glass pane on a
 * qualifying Enter and then makes the same call that Escape makes.
 */
package rus.sketchpad.gui.components.simpleeditor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import rus.sketchpad.global.ISheet;

class SimpleInlineEditorSimpleInlineEditorGlassPaneClosure extends KeyAdapter {

	private final ISheet sheet;
	private final SimpleInlineEditor$SimpleInlineEditorGlassPane glassPane;
	
	SimpleInlineEditorSimpleInlineEditorGlassPaneClosure(SimpleInlineEditor$SimpleInlineEditorGlassPane glassPane, ISheet sheet) {
		this.glassPane = glassPane;
		this.sheet = sheet;
	}
	public void keyPressed(KeyEvent e) {
		// getModifiers must equal CTRL_MASK exactly, so Ctrl+Shift+Enter does not qualify; plain
		// Enter qualifies only while _access$000 of the glass pane returns true.
		if (KeyEvent.VK_ENTER==e.getKeyCode() && (KeyEvent.CTRL_MASK==e.getModifiers() || SimpleInlineEditor$SimpleInlineEditorGlassPane._access$000(glassPane))) {
			SimpleInlineEditor$SimpleInlineEditorGlassPane._access$100(glassPane, sheet);
			SimpleInlineEditor$SimpleInlineEditorGlassPane._access$200(glassPane);
		}
		// Escape makes only the second call, without passing the sheet.
		if (KeyEvent.VK_ESCAPE==e.getKeyCode()) SimpleInlineEditor$SimpleInlineEditorGlassPane._access$200(glassPane);
	}
}
