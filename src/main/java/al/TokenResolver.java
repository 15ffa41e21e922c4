package al;

/**
 * Gives the token kind of an identifier (e.g. a known variable); -1 leaves it a plain identifier.
 */
public interface TokenResolver {

    /**
     * Called only for identifiers that are not keywords. Any negative result, not just -1, makes
     * the token IDENTIFIER.
     */
    int resolve(String image);
}
