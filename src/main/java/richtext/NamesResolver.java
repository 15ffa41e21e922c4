/*
 * Looks up names as RichText, notifies listeners when a name changes, and yields nested resolvers.
 */
package richtext;

import javax.swing.event.ChangeListener;

public interface NamesResolver
{
	public boolean hasName(String name);
	public RichText resolve(String name, ObjectFormatter formatter);
	public void addChangeListener(String name, ChangeListener listener);

    public NamesResolver subResolver(String name);
}
