/*
 * Builds macros that reproduce a set of selected canvas objects, working from the parent graph of
 * that set. The constructor adds the labels of labelable objects. It then walks the parents three
 * ways: down to root and point objects, along hard references only, and along hard or same-frame
 * references. These walks fill the base, leaf, terminal, argument and cross-frame collections.
 * createArgumentMacro, createBaseMacro and createFrameMacro each pass a different pair of argument
 * and object lists to MacroBuilder. The frame variant adds a ReplacementMapper that swaps
 * references held by preserved points during serialization.
 */
package rus.sketchpad.control.impl.controllers;

import glue.EmptyPointGlue;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rus.sketchpad.helpers.macro.IMacro;
import rus.sketchpad.helpers.macro.MacroBuilder;
import rus.sketchpad.helpers.macro.MacroException;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IFrame;
import rus.sketchpad.model.IGlue;
import rus.sketchpad.model.ILabelObject;
import rus.sketchpad.model.ILabelable;
import rus.sketchpad.model.IParentMetadata;
import rus.sketchpad.model.IParentsMetadata;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.IPropertyExpression;
import rus.sketchpad.model.ModelHelpers;
import rus.sketchpad.storage.Converter;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.TypeSerializer;
import rus.sketchpad.storage.impl.ObjectIdRegistry;

public class SelectionMacroFactory {
    /**
     * The constructor's input plus any label found for a labelable member that the input did not
     * already contain.
     */
    private final Collection objects;
    /**
     * Seeded with the input; collectBaseObjects adds every root or point object it reaches by
     * walking all parents.
     */
    private final Set baseObjects;
    /**
     * Seeded with the input; it also gains the point or parentless objects that are reached
     * through hard references only.
     */
    private final Set hardLeafObjects;
    /**
     * Non-hard parents met along the hard-reference walk, kept in discovery order with no
     * duplicates.
     */
    private final List argumentObjects = new ArrayList();
    /**
     * Seeded with the input; it also gains the end points of the walk that follows hard or
     * non-cross-frame parents.
     */
    private final Set terminalObjects;
    /**
     * Cross-frame, non-hard parents met by collectTerminals, without duplicates.
     */
    private final List crossFrameParents = new ArrayList();

    public SelectionMacroFactory(Collection objects) {
        super();
        this.objects = new ArrayList(objects);
        for (Iterator i = objects.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof ILabelable) {
                ILabelable lableable = (ILabelable)o;
                ILabelObject label = ModelHelpers.findLabel(lableable);
                // The check is against the original input, so a label the caller already passed is
                // not added a second time.
                if (label != null && !objects.contains(label)) {
                    this.objects.add(label);
                }
            }
        }

        // The three sets start from the original input only, so labels added above are not in
        // them.
        baseObjects = new THashSet(objects);
        hardLeafObjects = new THashSet(objects);
        terminalObjects = new THashSet(objects);
        collectBaseObjects(objects);
        collectParentsAndLeaves(objects);
        collectTerminals(objects);
    }

    /**
     * Recursion stops at point objects and parentless objects. For example, a segment whose
     * parents are points P and Q adds P and Q, while a parentless object is added itself.
     */
    private void collectBaseObjects(Iterable objects) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject)i.next();
            if (!(object instanceof IPointObject) && !object.getParents().isEmpty()) {
                collectBaseObjects(object.getParents());
            } else {
                baseObjects.add(object);
            }
        }
    }

    /**
     * Recursion stops at points and parentless objects. Only hard-reference parents are followed;
     * the others become arguments.
     */
    private void collectParentsAndLeaves(Iterable objects) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject)i.next();
            if (!(object instanceof IPointObject) && !object.getParents().isEmpty()) {
                List parents = object.getParents();
                IParentsMetadata metadata = object.getFactory().getMetadata();
                int size = parents.size();
                List hardParents = new ArrayList(size);
                for (int j = 0; j < size; j++) {
                    ICanvasObject parent = (ICanvasObject)parents.get(j);
                    IParentMetadata inf = metadata.getParentMetadata(object, j);
                    if (inf.isHardReference()) {
                        hardParents.add(parent);
                    } else if (!argumentObjects.contains(parent)) {
                        argumentObjects.add(parent);
                    }
                }
                collectParentsAndLeaves(hardParents);
            } else {
                hardLeafObjects.add(object);
            }
        }
    }

    /**
     * Same walk as collectParentsAndLeaves, except that a non-hard parent is still followed when
     * it is not cross-frame; only non-hard cross-frame parents stop the walk.
     */
    private void collectTerminals(Iterable objects) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject)i.next();
            if (!(object instanceof IPointObject) && !object.getParents().isEmpty()) {
                List parents = object.getParents();
                IParentsMetadata metadata = object.getFactory().getMetadata();
                int size = parents.size();
                List hardParents = new ArrayList(size);
                for (int j = 0; j < size; j++) {
                    ICanvasObject parent = (ICanvasObject)parents.get(j);
                    IParentMetadata inf = metadata.getParentMetadata(object, j);
                    if (inf.isHardReference() || !inf.isCrossFrame()) {
                        hardParents.add(parent);
                    } else if (!crossFrameParents.contains(parent)) {
                        crossFrameParents.add(parent);
                    }
                }
                collectTerminals(hardParents);
            } else {
                terminalObjects.add(object);
            }
        }
    }

    /**
     * Appends to all only parentless objects and preserved points; objects that have parents are
     * walked through without being appended here. Each point that has parents is preserved once
     * and the walk stops there, unless it depends on some object in the iterable currently being
     * walked, which is the selection at the top level and a parent list deeper down.
     */
    private void collectFrameObjects(Iterable objects, Collection all, Collection crossFrameParents, Set preservedPoints, IFrame frame) {
        for (Iterator i = objects.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject)i.next();
            if (object.getParents().isEmpty()) {
                if (!all.contains(object)) {
                    all.add(object);
                }
            } else {
                if (object instanceof IPointObject) {
                    if (!preservedPoints.contains(object)) {
                        boolean dependsOnSelected = false;
                        for (Iterator j = objects.iterator(); !dependsOnSelected && j.hasNext();) {
                            if (ModelHelpers.doesDependsOn(object, (ICanvasObject)j.next())) {
                                dependsOnSelected = true;
                            }
                        }
                        if (!dependsOnSelected) {
                            if (!all.contains(object)) {
                                all.add(object);
                            }
                            preservedPoints.add(object);
                            continue;
                        }
                    } else {
                        // A point preserved earlier is neither appended again nor walked through.
                        continue;
                    }
                }
                List parents = object.getParents();
                IParentsMetadata metadata = object.getFactory().getMetadata();
                int size = parents.size();
                List hardParents = new ArrayList(size);
                for (int j = 0; j < size; j++) {
                    ICanvasObject parent = (ICanvasObject)parents.get(j);
                    IParentMetadata inf = metadata.getParentMetadata(object, j);
                    // An object owned by this frame sends every non-hard parent into
                    // crossFrameParents. An object from another frame sends only its cross-frame
                    // parents there.
                    if (inf.isHardReference() || (frame != object.getOwner() && !inf.isCrossFrame())) {
                        hardParents.add(parent);
                    } else if (!crossFrameParents.contains(parent)) {
                        crossFrameParents.add(parent);
                    }
                }
                collectFrameObjects(hardParents, all, crossFrameParents, preservedPoints, frame);
            }
        }
    }

    /**
     * Fails if any argument object is no longer attached. Otherwise it builds a macro with the
     * non-hard parents as arguments and the hard-reference leaves as its objects.
     */
    public IMacro createArgumentMacro(TypeSerializer serializer) throws StorageException, MacroException {
        for (Iterator i = argumentObjects.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject)i.next();
            if (!object.isAttached()) {
                throw new MacroException("Object " + object + " was deleted");
            }
        }

        IMacro macro = new MacroBuilder(argumentObjects, new ArrayList(hardLeafObjects)).build(serializer);
        macro.setPreserveMR(true);
        macro.setPreserveStyle(true);
        return macro;
    }

    /**
     * Takes no arguments; everything down to roots and points is rebuilt from within the macro.
     */
    public IMacro createBaseMacro(TypeSerializer serializer) throws StorageException {
        IMacro macro = new MacroBuilder(Collections.EMPTY_LIST, new ArrayList(baseObjects)).build(serializer);
        macro.setPreserveMR(true);
        macro.setPreserveStyle(true);
        return macro;
    }

    /**
     * The caller's crossFrameParents list is modified in place: the walk adds parents to it and
     * objects being copied are then removed from it. When this returns, the list holds exactly the
     * macro's arguments.
     */
    public IMacro createFrameMacro(TypeSerializer serializer, List crossFrameParents, IFrame frame) throws StorageException, MacroException {
        // Objects reached by the walk are appended to a copy of the selection, skipping any
        // already present.
        List all = new ArrayList(objects);
        Set preservedPoints = new THashSet();
        collectFrameObjects(objects, all, crossFrameParents, preservedPoints, frame);
        // An object that is copied itself is no argument: references to it go to its copy.
        crossFrameParents.removeAll(all);
        for (Iterator i = crossFrameParents.iterator(); i.hasNext();) {
            ICanvasObject object = (ICanvasObject)i.next();
            if (!object.isAttached()) {
                throw new MacroException("Object " + object + " was deleted");
            }
        }

        // preservedPoints is shared with the converter, so references held by points kept during
        // this walk are rewritten while the macro is serialized.
        IMacro macro = new MacroBuilder(crossFrameParents, new ArrayList(all)).build(serializer, new ObjectIdRegistry(), new ReplacementMapper(preservedPoints));
        macro.setPreserveMR(true);
        macro.setPreserveStyle(true);
        return macro;
    }

    /**
     * A read-only view of the arguments gathered by the constructor.
     */
    public List getSameFrameArguments() {
        return Collections.unmodifiableList(argumentObjects);
    }

    /**
     * Converter that stops preserved points from carrying their references into the macro. Each
     * replacement is cached, so the same input object always maps to the same replacement.
     */
    private static class ReplacementMapper implements Converter {
        private Map replacements;
        private final Set keptObjects;
        public ReplacementMapper(Set keptObjects) {
            super();
            this.keptObjects = keptObjects;
            replacements = new THashMap();
        }

        public Object convert(Object o) {
            if (replacements.containsKey(o)) {
                return replacements.get(o);
            }
            // A glue whose owner is a preserved point becomes a fresh EmptyPointGlue.
            if (o instanceof IGlue) {
                IGlue glue = (IGlue)o;
                ICanvasObject owner = glue.getOwner();
                if (keptObjects.contains(owner)) {
                    Object replacement = new EmptyPointGlue();
                    replacements.put(o, replacement);
                    return replacement;
                }
            } else if (o instanceof List) {
                boolean clear = true;
                List myList = (List)o;
                for (Iterator it = myList.iterator(); clear && it.hasNext();) {
                    Object elem = it.next();
                    if (elem instanceof IPropertyExpression) {
                        IPropertyExpression expr = (IPropertyExpression)elem;
                        ICanvasObject owner = expr.getOwner();
                        if (!keptObjects.contains(owner)) {
                            clear = false;
                        }
                    } else {
                        clear = false;
                    }
                }
                // An empty list is returned as it is, because no element gives a reason to replace
                // it.
                if (!myList.isEmpty() && clear) {
                    Object replacement = new ArrayList(0);
                    replacements.put(o, replacement);
                    return replacement;
                }
            }
            return o;
        }
    }
}
