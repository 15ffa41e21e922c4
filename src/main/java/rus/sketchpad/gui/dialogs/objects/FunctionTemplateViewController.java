/*
 * Template controller that adds nothing to ComponentTemplateViewController and only forwards the
 * container.
 */
package rus.sketchpad.gui.dialogs.objects;

import javax.swing.JComponent;

public class FunctionTemplateViewController extends ComponentTemplateViewController {
    public FunctionTemplateViewController(JComponent container) {
        super(container);
    }
}
