package rus.sketchpad.helpers.scripting.rhino.wrappers;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import rus.sketchpad.global.ISheet;

/**
 * A sheet seen by scripts: its Java members and event listener methods, and every object of the
 * sheet by its uid, so that scripts (and templates such as "showObjects( a, b );") name objects
 * directly.
 */
public class SheetWrapper extends EventTargetDelegateWrapper {

  public SheetWrapper(Scriptable scope, ISheet sheet) {
    super(scope, sheet);
  }

  protected ISheet getSheet() {
    return (ISheet) javaObject;
  }

  public boolean has(String name, Scriptable start) {
    // Members come before uids: an object whose uid equals a member name is reached only through
    // getObjectByUid.
    return super.has(name, start) || getSheet().isUidOccuped(name);
  }

  public Object get(String name, Scriptable start) {
    if (!super.has(name, start) && getSheet().isUidOccuped(name)) {
      Object object = getSheet().getObjectByUid(name);
      Context cx = Context.getCurrentContext();
      if (cx == null) {
        return object;
      }
      // Wrapped through the factory, so repeated lookups of one object share its cached wrapper.
      return cx.getWrapFactory().wrap(cx, ScriptableObject.getTopLevelScope(this), object, null);
    }
    return super.get(name, start);
  }

  public String toString() {
    return "[object Sheet(" + getSheet().getTitle() + ")]";
  }
}
