/*
 * Hands out one shared factory whose check-box menu items use a ToggleButtonModelEx model instead
 * of the default one; everything else is inherited from DefaultMenuFactory.
 */
package rus.sketchpad.gui.commands;

import javax.swing.JCheckBoxMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.valtenix.command.DefaultMenuFactory;

/**
 * MenuFactoryEx.java
 */
public class MenuFactoryEx extends DefaultMenuFactory {
    private final static Log log = LogFactory.getLog(MenuFactoryEx.class);

    private static final MenuFactoryEx instance = new MenuFactoryEx();

    public static MenuFactoryEx getInstance() {
        return instance;
    }

    /**
     * The constructor is private, so getInstance is the only way to get the factory.
     */
    private MenuFactoryEx() {
    }


    public JCheckBoxMenuItem createCheckBoxMenuItem() {
        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem();
        cbmi.setModel(new ToggleButtonModelEx());
        return cbmi;
    }

}
