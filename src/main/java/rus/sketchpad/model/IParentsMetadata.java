package rus.sketchpad.model;

/**
 * Helps automate hierarchy management for canvas objects.
 * Abstracts away object parent structure:
 *  * order of parents in parent list
 *  * hard/soft parents
 *  * allowed parent types
 *  * required parents
 *
 */
public interface IParentsMetadata {

    /**
     * Returns metadata of a parent of the given object.
     *
     * @param child - an object that contains parents
     * @param parentIndex - index of the parent
     * @return metadata of the parent
     */
    public IParentMetadata getParentMetadata(ICanvasObject child, int parentIndex);

}
