package rus.sketchpad.helpers.binding;

/**
 * Makes resolvers that find an object again later (e.g. by its uid on a sheet).
 */
public interface IObjectResolverFactory {

    boolean canWrap(Object object);

    /**
     * Intended for objects for which canWrap returns true.
     */
    IObjectResolver wrap(Object object);
}
