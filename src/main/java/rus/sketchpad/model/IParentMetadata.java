package rus.sketchpad.model;

/**
 * Describes one slot of a parent list, as returned by IParentsMetadata for a child and index.
 */
public interface IParentMetadata {

    /**
     * @return class of allowed parent types
     */
    public Class getAllowedType();

    /**
     *
     * @return true if this parent is a hard reference
     */
    public boolean isHardReference();

    /**
     *
     * @return true if this parent is required and false otherwise
     */
    public boolean isRequired();


    /** Whether the parent may stand in another frame than the child. */
    public default boolean isCrossFrame() {
        return !isHardReference();
    }

    /** Whether the parent may be replaced by an object of another owner. */
    public default boolean allowsForeignOwner() {
        return isCrossFrame();
    }
}
