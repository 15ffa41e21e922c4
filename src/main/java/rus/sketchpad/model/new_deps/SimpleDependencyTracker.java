/*
 * Implements the dependency-tracker contract for an owner object, keeping a state listener
 * alongside it and a HashMap of dependency chains keyed by DependencyType.
 */
package rus.sketchpad.model.new_deps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import rus.sketchpad.model.IObjectStateListener;
import rus.sketchpad.model.dependencies.DependenciesChain;
import rus.sketchpad.model.dependencies.DependencyType;

public class SimpleDependencyTracker implements IDependencyTracker {

    private static final Log LOG = LogFactory.getLog(SimpleDependencyTracker.class);

    private final Object owner;
    private final IObjectStateListener listener;
    /**
     * Holds at most one DependenciesChain per DependencyType, because HashMap keys are unique; a
     * type with no entry gives null from get.
     */
    private final Map<DependencyType, DependenciesChain> dependencies = new HashMap<>();

    /**
     * Stores both references as given, with no null check on either.
     */
    public SimpleDependencyTracker(Object owner, IObjectStateListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public boolean isDependsOn(IDependencyTracker other) {
        return false;
    }

    public Set getDependencies(DependencyType type) {
        DependenciesChain chain = dependencies.get(type);
        return null;
    }

    public List getDependencies(DependencyType type, int depth) {
        return null;
    }

    public Collection parents(DependencyType type) {
        return null;
    }

    public void addParent(IDependencyTracker master) {
    }

    public void removeParent(IDependencyTracker master) {

    }

    public void replaceParents(List newParents) {

    }

    public Object getOwner() {
        return null;
    }
}
