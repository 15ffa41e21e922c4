package rus.sketchpad.helpers.scripting;

import java.util.Collection;

/**
 * A read-only view of the names visible to a scripting context and their values.
 */
public interface NameContext {

  Collection getNames();

  boolean hasName(String name);

  Object getValue(String name);
}
