package rus.sketchpad.gui.dialogs.objects;

import javax.swing.JComponent;

/**
 * Template page of the components (functions, parameters ...): the template page with its tabs;
 * the kinds of component add their own controls.
 */
public class ComponentTemplateViewController extends BaseTemplateViewController {

    /**
     * Adds nothing of its own and only hands the container to the base template controller.
     */
    public ComponentTemplateViewController(JComponent container) {
        super(container);
    }
}
