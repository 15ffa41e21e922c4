/*
 * Chains ComponentBinder instances and offers each widget to them in list order. The first binder
 * that returns true claims the widget and the rest are skipped. If none accepts, a warning is
 * logged and false is returned.
 */
package app.binding.widgets;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.helpers.binding.BeanModel;
import rus.sketchpad.helpers.binding.ComponentBinder;

public class CompositeBinder implements ComponentBinder {
    private static final Log log = LogFactory.getLog(CompositeBinder.class);

    private final List binders;

    public CompositeBinder(final List binders) {
        // Copies the given list, so later changes to the caller's list do not affect this binder.
        this.binders = new ArrayList(binders);
    }

    public CompositeBinder() {
        this.binders = new ArrayList();
    }

    public void addBinder(final ComponentBinder binder) {
        this.binders.add(binder);
    }

    public void removeBinder(final ComponentBinder binder) {
        // List.remove drops only the first equal entry if the same binder was added twice.
        this.binders.remove(binder);
    }

    @Override
    public boolean bind(final BeanModel beanModel, final String property, final Component component) {
        final Iterator iterator = this.binders.iterator();
        while (iterator.hasNext()) {
            final ComponentBinder componentBinder = (ComponentBinder)iterator.next();
            if (componentBinder.bind(beanModel, property, component)) { return true; }
        }
        CompositeBinder.log.warn("wiget " + component + " is not binded to " + property);
        return false;
    }
}
