/*
 * Base class for NamesResolver implementations that adds no behaviour.
 */
package richtext;

public abstract class AbstractNamesResolver implements NamesResolver
{
}
