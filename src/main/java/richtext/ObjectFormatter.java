/*
 * Converts an arbitrary object into RichText for display.
 */
package richtext;

public interface ObjectFormatter
{
    public RichText format(Object o);
}
