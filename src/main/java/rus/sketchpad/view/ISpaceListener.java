package rus.sketchpad.view;

/**
 * <i>Space listener</i> interface to get notifications when view
 * changed.
 * <p>
 * This interface is used by <code>{@link ISpace }</code>
 * to notify about changes in view geometry
 */
public interface ISpaceListener {
    /**
     * Notifies that the view geometry was slightly changed. For example,
     * horizontal, or vertical scrollers have moved.
     * <p>
     * As a view has just minor changes to it's geometry, transformation
     * coefficients remain the same
     *
     * @see #transformationChanged
     * @see #spaceResized
     */
    void spaceMoved();

    /**
     * Notifies that the view was resized. Other geometry is not affected
     * <p>
     * As a view has just minor changes to it's geometry, transformation
     * coefficients remain the same
     *
     * @see #transformationChanged
     * @see #spaceMoved
     */
    void spaceResized();

    /**
     * Notifies that some global changes in the view geometry have happened. Now
     * some remapping should be made, which is heavyweight. Used when zooming.
     *
     * @see #spaceMoved
     * @see #spaceResized
     */
    void transformationChanged();
}
