package rus.sketchpad.gui.dialogs.objects;

import rus.sketchpad.model.ICanvasObject;

import filter.Filter;

/**
 * Accepts objects of the given type that do not strictly depend on the root object.
 */
public class StraitRefsObjectsFilter implements Filter {
    private final ICanvasObject root;
    private final Class type;

    public StraitRefsObjectsFilter(final ICanvasObject root, final Class aClass) {
        this.root = root;
        this.type = aClass;
    }

    /**
     * Rejects items that are not of the type and items that strictly depend on the root.
     */
    public boolean evaluate(final ICanvasObject item) {
        return type.isInstance(item) && !item.doesStrictlyDependOn(root);
    }
}
