package rus.sketchpad.helpers.macro;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.storage.Converter;
import rus.sketchpad.storage.ObjectId;
import rus.sketchpad.storage.ObjectRefMap;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.impl.IdentityObjectTransformer;
import rus.sketchpad.storage.impl.NodeObjectWriter;
import rus.sketchpad.storage.impl.ObjectIdRegistry;
import rus.sketchpad.storage.impl.RAMStorage;

/**
 * Helper class that splits objects into macro arguments, targets and free objects
 * and builds a macro from them.
 */
public class MacroBuilder {

    /** Root objects for macro */
    private List arguments;

    /**
     * Sets of possible types of arguments objects.
     * <p>
     * Elements of this list coorespond to elements of <code>arguments</code>
     */
    private List/*<Set<Class>>*/ argumentTypes;

    /** Objects that depends on top level of arguments/types */
    private Collection targets;

    /** Objects that don't depend on any argument or target */
    private Collection freeObjects;

    /**
     * Constructor that classifies all objects to 'arguments' (they have no dependencies)
     * and 'targets' (all other objects are targets).
     *
     * @param objects objects to split
     */
    public MacroBuilder(List objects) {
        // Non-strict dependencies are tried first; if no object comes out as an argument, the
        // split is redone using only strict dependencies.
        classify(objects, false);
        if (arguments.isEmpty()) {
            classify(objects, true);
        }
    }

    /**
     * Classifies all <code>objects</code> to 'arguments' (they have no dependencies)
     * and to 'targets' (all other objects are targets)
     * Also there could be 'free' objects which does not depends on any other object.
     *
     * @param objects objects to split
     * @param strict if true only strict dependencies will be used.
     */
    private void classify(List objects, boolean strict) {
        // Every call rebuilds all three lists, so a second pass fully replaces the result of the
        // first.
        arguments = new ArrayList(objects.size() / 2);
        argumentTypes = new ArrayList(objects.size() / 2);
        targets = new ArrayList(objects.size() / 2);
        freeObjects = new ArrayList(10);

        // Visited set for collectParentTypes; it is cleared after each walk so one walk's visits
        // never hide parents from the next.
        Set checked = new THashSet();
        for (Iterator iterator1 = objects.iterator(); iterator1.hasNext();) {
            ICanvasObject objIt = (ICanvasObject) iterator1.next();
            boolean isAbs = true;
            boolean isPar = true;

            Set types = new THashSet(5);

            for (Iterator iterator2 = objects.iterator(); iterator2.hasNext();) {
                final ICanvasObject objJt = (ICanvasObject) iterator2.next();
                if (dependsOn(objIt, objJt, strict))
                    isAbs = false;
                if (dependsOn(objJt, objIt, strict)) {
                    isPar = false;
                    // Records the parent slot types through which objJt reaches objIt; these
                    // become the argument's accepted types.
                    collectParentTypes(objIt, objJt, types, checked);
                    checked.clear();
                }
            }
            // An object that neither depends on nor is depended on by any other object in the list
            // is free.
            if (isAbs && isPar) {
                // no dependencies here
                freeObjects.add(objIt);
            } else if (!isPar && isAbs) {
                // An argument must be reached through at least one typed parent slot, otherwise
                // its macro argument would accept no type.
                if (types.isEmpty()) {
                    throw new IllegalStateException("types can't be empty! (" + objIt + ")");
                }
                arguments.add(objIt);
                argumentTypes.add(types);
            } else { // depends on some other object
                targets.add(objIt);
            }
        }
        // Each target must depend on some object in the list; a target that depends on nothing
        // here means the selection is incomplete.
        for (Iterator iterator = targets.iterator(); iterator.hasNext();) {
            ICanvasObject target = (ICanvasObject) iterator.next();
            boolean dependsOnAny = false;
            for (Iterator iterator2 = objects.iterator(); iterator2.hasNext();) {
                ICanvasObject o = (ICanvasObject) iterator2.next();
                if (dependsOn(target, o, strict))
                    dependsOnAny = true;
            }
            if (!dependsOnAny)
                throw new IllegalStateException("Incomplete set:" + target);
        }
    }

    private static boolean dependsOn(ICanvasObject obj1, ICanvasObject obj2, boolean strict) {
        return strict ? obj1.doesStrictlyDependOn(obj2) : ModelHelpers.doesDependsOn(obj1, obj2);
    }

    /**
     * Each argument accepts only its own exact class, and no objects are treated as free.
     */
    public MacroBuilder(List arguments, Collection targets) {
        this.arguments = arguments;
        this.argumentTypes = new ArrayList(arguments.size());
        for (Iterator iterator = arguments.iterator(); iterator.hasNext();) {
            final ICanvasObject obj = (ICanvasObject) iterator.next();
            final Class type = obj.getClass();
            Set types = new THashSet(1);
            types.add(type);
            argumentTypes.add(types);
        }
        this.targets = targets;
        freeObjects = Collections.EMPTY_LIST;
    }

    public Iterable getArgumentObjects() {
        return Collections.unmodifiableList(arguments);
    }

    public Iterable getTargetObjects() {
        return Collections.unmodifiableCollection(targets);
    }

    public Iterable getFreeObjects() {
        return Collections.unmodifiableCollection(freeObjects);
    }

    /**
     * Drops free objects so that build no longer refuses; it fails if freeObjects is unmodifiable,
     * as after the two-argument constructor.
     */
    public void normalize() {
        freeObjects.clear();
    }

    public Macro build(TypeSerializer serializer) throws StorageException {
        return build(serializer, new ObjectIdRegistry());
    }

    public Macro build(TypeSerializer serializer, ObjectRefMap refs) throws StorageException {
        return build(serializer, refs, IdentityObjectTransformer.INSTANCE);
    }

    public Macro build(TypeSerializer serializer, ObjectRefMap refs, Converter converter) throws StorageException {
        // Free objects could not be tied to any argument, so they cannot go into the macro.
        if (!freeObjects.isEmpty()) {
            throw new IllegalStateException("Can't build macro with free objects.");
        }

        RAMStorage storage = new RAMStorage();

        // put arguments
        int index = 0;
        for (Iterator iterator = arguments.iterator(); iterator.hasNext(); index++) {
            ICanvasObject obj = (ICanvasObject) iterator.next();
            refs.put(obj, new ObjectId("arg::::" + index));
        }
        new TranslatingStorage(storage, refs, serializer, converter).put(targets);

        // argumentTypes and arguments share indices, so slot i describes argument i; names look
        // like "A-0" for an argument named "A" at index 0.
        MacroArgument[] result = new MacroArgument[argumentTypes.size()];
        for (int i = 0; i < result.length; i++) {
            Set/*<Class>*/ types = (Set/*<Class>*/) argumentTypes.get(i);
            ICanvasObject argument = (ICanvasObject) arguments.get(i);
            result[i] = new MacroArgument(argument.getName() + "-" + i);
            result[i].setConstraints(types);
        }

        return new Macro(result, storage);
    }

    /**
     * Walks the ancestors of <code>current</code> and, for every object whose parent
     * is <code>target</code>, adds the type of that parent slot to <code>into</code>.
     */
    private static void collectParentTypes(ICanvasObject target, ICanvasObject current, Collection into, Set/*<ICanvasObject>*/ checked) {
        int index = 0;
        List parents = current.getParents();
        for (Iterator iterator = parents.iterator(); iterator.hasNext(); index++) {
            ICanvasObject parent = (ICanvasObject) iterator.next();
            if (parent == target) {
                // getParentType uses the slot position in getParents, so index must advance in
                // step with the iterator.
                into.add(current.getParentType(index));
            } else if (!checked.contains(parent)) {
                checked.add(parent);
                collectParentTypes(target, parent, into, checked);
            }
        }
    }

    /**
     * Passes every written object through the converter; forNode keeps the conversion for nested
     * nodes as well.
     */
    private static class TranslatingStorage extends NodeObjectWriter {
        private final Converter converter;

        public TranslatingStorage(StorageTreeNode node, ObjectRefMap refs, TypeSerializer factory, Converter converter) {
            super(node, refs, factory);
            this.converter = converter;
        }

        @Override
        public void put(Object obj) throws StorageException {
            super.put(converter.convert(obj));
        }

        @Override
        protected NodeObjectWriter forNode(StorageTreeNode node) {
            return new TranslatingStorage(node, referenceTable, factory, converter);
        }
    }
}
