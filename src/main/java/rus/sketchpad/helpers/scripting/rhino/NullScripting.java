/*
 * Provides a name context with no names: getNames returns the shared immutable empty list, hasName
 * is always false, and getValue always returns null.
 */
package rus.sketchpad.helpers.scripting.rhino;

import java.util.Collection;
import java.util.Collections;

import rus.sketchpad.helpers.scripting.NameContext;

public class NullScripting implements NameContext {

  public Collection getNames() {
    return Collections.EMPTY_LIST;
  }

  public boolean hasName(String name) {
    return false;
  }

  public Object getValue(String name) {
    return null;
  }
}
