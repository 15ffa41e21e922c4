/*
 * Connects a bean model, by model name, to an AWT component; bind returns a boolean outcome.
 */
package rus.sketchpad.helpers.binding;

import java.awt.Component;

public interface ComponentBinder {
    boolean bind(BeanModel beanModel, String modelName, Component component);
}
