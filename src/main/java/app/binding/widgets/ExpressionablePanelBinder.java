/*
 * Lets an ExpressionablePanel bind itself by giving it the bean model and the property name; other
 * widgets are declined.
 */
package app.binding.widgets;

import java.awt.Component;

import rus.sketchpad.gui.components.ExpressionablePanel;
import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class ExpressionablePanelBinder implements ComponentBinder {
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        if (widget instanceof ExpressionablePanel) {
            final ExpressionablePanel ep = (ExpressionablePanel)widget;
            // The panel gets the bean model and the name, not a value model, so it sets up its own
            // binding.
            ep.setModel(bb, prop);
            return true;
        }
        return false;
    }
}
