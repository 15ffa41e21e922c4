/*
 * Declares a contract for tracking an owner object's dependencies: queries by DependencyType, one
 * of them limited by a depth, and parent links that can be added, removed or replaced together.
 */
package rus.sketchpad.model.new_deps;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import rus.sketchpad.model.dependencies.DependencyType;

public interface IDependencyTracker {

    /**
     * Tells whether this tracker depends on the other one.
     */
    boolean isDependsOn(IDependencyTracker other);

    Set getDependencies(DependencyType type);

    List getDependencies(DependencyType type, int depth);

    Collection parents(DependencyType type);

    void addParent(IDependencyTracker master);

    void removeParent(IDependencyTracker master);

    void replaceParents(List newParents);

    Object getOwner();
}
