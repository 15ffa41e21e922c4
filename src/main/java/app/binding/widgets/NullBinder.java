/*
 * Declines every widget by always returning false, so inside a CompositeBinder it never claims
 * anything.
 */
package app.binding.widgets;

import java.awt.Component;

import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class NullBinder implements ComponentBinder {
    
    @Override
    public boolean bind(final BeanModel bb, final String prop, final Component widget) {
        return false;
    }
}
