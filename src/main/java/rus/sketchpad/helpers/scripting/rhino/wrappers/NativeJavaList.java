package rus.sketchpad.helpers.scripting.rhino.wrappers;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A java.util.List seen by scripts like an array: list[i], list.length, for..in over the
 * indices; the list's own Java methods (size, get, add ...) stay callable. It is a script object,
 * not a Wrapper, so Context.jsToJava(value, NativeJavaList.class) hands the wrapper itself back;
 * unwrap() gives the list.
 */
public class NativeJavaList extends ScriptableObject {
  private final List list;

  public NativeJavaList(Scriptable scope, Object list) {
    // The list's Java view is the prototype: Java methods are found there and called on the list
    super(scope, new NativeJavaObject(scope, list, List.class));
    this.list = (List) list;
  }

  public Object unwrap() {
    return list;
  }

  public String getClassName() {
    return "JavaList";
  }

  public boolean has(int index, Scriptable start) {
    // Only indices 0..size-1 exist, matching getIds; index size itself is absent until put appends
    // there.
    return index >= 0 && index < list.size();
  }

  public Object get(int index, Scriptable start) {
    // Reads out of range give NOT_FOUND, which scripts see as undefined rather than an error.
    if (index < 0 || index >= list.size()) {
      return NOT_FOUND;
    }
    // With no Context entered, the raw Java element is returned unwrapped.
    Context cx = Context.getCurrentContext();
    Object value = list.get(index);
    if (cx == null) {
      return value;
    }
    // Elements go through the wrap factory, so a sheet or list inside the list gets its cached
    // wrapper.
    return cx.getWrapFactory().wrap(cx, ScriptableObject.getTopLevelScope(this), value, null);
  }

  public void put(int index, Scriptable start, Object value) {
    Object javaValue = Context.jsToJava(value, Object.class);
    // Writing at index size appends, so list[list.length] = x grows the list; any index further
    // out raises a script error.
    if (index == list.size()) {
      list.add(javaValue);
    }
    else if (index >= 0 && index < list.size()) {
      list.set(index, javaValue);
    }
    else {
      throw Context.reportRuntimeError("Index " + index + " is out of list bounds [0.." + list.size() + "]");
    }
  }

  public boolean has(String name, Scriptable start) {
    return "length".equals(name) || super.has(name, start);
  }

  public Object get(String name, Scriptable start) {
    if ("length".equals(name)) {
      // length is read live from the list on every access.
      return new Integer(list.size());
    }
    return super.get(name, start);
  }

  public Object[] getIds() {
    Object[] ids = new Object[list.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = new Integer(i);
    }
    return ids;
  }

  public Object getDefaultValue(Class hint) {
    // In numeric context the list counts as its size, e.g. a three-element list plus 1 gives 4;
    // otherwise its toString text is used.
    if (hint == Number.class) {
      return new Double(list.size());
    }
    return list.toString();
  }
}
