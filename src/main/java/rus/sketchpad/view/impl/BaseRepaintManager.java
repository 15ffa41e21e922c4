/*
 * Supplies the dependency-tracking half of a repaint manager by forwarding each dependency call
 * except getParents to one DefaultDependencyTracker built around this instance. Subclasses
 * implement attaching, queueing, dirty objects and afterRepaint. By default getParents reports no
 * parents, and OptimizingRepaintManager overrides it.
 */
package rus.sketchpad.view.impl;

import java.util.Collection;
import java.util.Collections;

import rus.sketchpad.model.dependencies.DefaultDependencyTracker;
import rus.sketchpad.model.dependencies.DependencyType;
import rus.sketchpad.model.dependencies.IDependencyTracker;
import rus.sketchpad.model.dependencies.events.DependencyChangedEvent;

public abstract class BaseRepaintManager implements IRepaintManager {
    /**
     * Built in the field initializer with this as owner, so the tracker exists before any subclass
     * constructor body runs. It is protected so subclasses can query it directly, as
     * OptimizingRepaintManager does.
     */
    protected DefaultDependencyTracker dependencyTrackerImpl = new DefaultDependencyTracker(this);

    /**
     * Default answer is an empty list, so a manager has no parents unless a subclass overrides
     * this.
     */
    public Collection getParents(DependencyType dependencyType) {
        return Collections.EMPTY_LIST;
    }

    public Collection getDependencies(DependencyType dependencyType,int depth) {
        return dependencyTrackerImpl.getDependencies(dependencyType,depth);
    }

    public boolean doesDependOn(DependencyType dependencyType, IDependencyTracker another) {
        return dependencyTrackerImpl.doesDependOn(dependencyType,another);
    }

    public Collection getDependenciesOfType(DependencyType dependencyType) {
        return dependencyTrackerImpl.getDependenciesOfType(dependencyType);
    }

    public void fireHierarchyInvalidation(DependencyType dependencyType) {
        dependencyTrackerImpl.fireHierarchyInvalidation(dependencyType);
    }

    public void hierarchyInvalidated(DependencyType dependencyType) {
        dependencyTrackerImpl.hierarchyInvalidated(dependencyType);
    }

    public void dumpDependencies() {
        dependencyTrackerImpl.dumpDependencies();
    }

    /**
     * Subclasses that override this must call super so the tracker still sees the event.
     */
    public void dependencyChanged(DependencyChangedEvent event) {
        dependencyTrackerImpl.dependencyChanged(event);
    }

    public void addChild(DependencyType dependencyType, IDependencyTracker dependent) {
        dependencyTrackerImpl.addChild(dependencyType,dependent);
    }

    public void removeChild(DependencyType dependencyType, IDependencyTracker dependent) {
        dependencyTrackerImpl.removeChild(dependencyType,dependent);
    }

}
