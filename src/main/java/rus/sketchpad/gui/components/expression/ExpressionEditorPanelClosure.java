package rus.sketchpad.gui.components.expression;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import rus.sketchpad.model.ICanvasObject;

/**
 * Handles the item chosen in a list of canvas objects, inserting that object's uid as an argument.
 */
class ExpressionEditorPanelClosure implements ItemListener {
	
	private final ExpressionEditorPanel panel;
	
	ExpressionEditorPanelClosure(ExpressionEditorPanel panel)
	{
		this.panel = panel;
	}
	
	public void itemStateChanged(ItemEvent e) {
        // Only selection events count, so the deselect half of a change does not insert twice.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            Object item = e.getItem();
            if (item != null && item instanceof ICanvasObject) {
                ICanvasObject obj = (ICanvasObject)item;
                panel.insertArgument(obj.getUid(), true);
                // Resets the list to index 0 so the same object can be chosen again.
                ExpressionEditorPanel._access$300(panel).setSelectedIndex(0);
            }
        }
    }
	
}
