/*
 * Toolbar factory whose toggle buttons get a ToggleButtonModelEx model. Every button passed to
 * configureButton gets the factory's insets as its margin, no focus painting, and the factory's
 * focusability.
 */
package rus.sketchpad.gui.commands;

import java.awt.Insets;

import javax.swing.AbstractButton;

import org.valtenix.command.DefaultToolbarFactory;

/**
 * ToolbarFactoryEx.java
 */
public class ToolbarFactoryEx extends DefaultToolbarFactory {

    public ToolbarFactoryEx() {
        super();
    }

    public ToolbarFactoryEx(Insets insets, boolean rolloverEnabled, boolean floatable) {
       super(insets, rolloverEnabled, floatable);
    }

    public ToolbarFactoryEx(boolean rolloverEnabled, boolean floatable) {
        // The two-flag form fixes the insets at zero, so buttons get no extra margin.
        super(new Insets(0,0,0,0), rolloverEnabled, floatable);
    }

    public AbstractButton createToggleButton() {
        AbstractButton button = super.createToggleButton();
        // The model is replaced before configureButton, and configureButton then overrides the
        // margin and focus settings left by the parent class.
        button.setModel(new ToggleButtonModelEx());
        configureButton(button);
        return button;
    }

    public void configureButton(AbstractButton button) {
        button.setMargin(getInsets());
        button.setFocusPainted(false);
        button.setFocusable(isFocusable());
    }

}
