/*
 * Lets scripts reach a workbook's sheets by title as if they were properties. Any name the
 * inherited Java lookup does not resolve is matched against sheet titles, and a found sheet is
 * wrapped through the current context's wrap factory.
 */
package rus.sketchpad.helpers.scripting.rhino.wrappers;

import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;

/**
 * A workbook seen by scripts: its Java members and event listener methods, and its sheets by
 * title (workbook["Sheet 1"]).
 */
public class WorkbookWrapper extends EventTargetDelegateWrapper {

  public WorkbookWrapper(Scriptable scope, IWorkbook workbook) {
    super(scope, workbook);
  }

  protected IWorkbook getWorkbook() {
    return (IWorkbook) javaObject;
  }

  /**
   * Scans getSheets in order and returns the first exact title match, so a later sheet with a
   * duplicate title is never reached. title must be non-null, because equals is called on it.
   */
  private ISheet findSheet(String title) {
    for (Iterator iterator = getWorkbook().getSheets().iterator(); iterator.hasNext();) {
      ISheet sheet = (ISheet) iterator.next();
      if (title.equals(sheet.getTitle())) {
        return sheet;
      }
    }
    return null;
  }

  public boolean has(String name, Scriptable start) {
    return super.has(name, start) || findSheet(name) != null;
  }

  public Object get(String name, Scriptable start) {
    // Real members win: a sheet titled like a Java member, for example "toString", is shadowed by
    // that member.
    if (!super.has(name, start)) {
      ISheet sheet = findSheet(name);
      if (sheet != null) {
        // With no Context entered on this thread, the plain ISheet is returned. Otherwise it is
        // wrapped against this wrapper's top-level scope, so a ScriptWrapFactory returns its
        // cached wrapper.
        Context cx = Context.getCurrentContext();
        if (cx == null) {
          return sheet;
        }
        return cx.getWrapFactory().wrap(cx, ScriptableObject.getTopLevelScope(this), sheet, null);
      }
    }
    return super.get(name, start);
  }

  public String toString() {
    return "[object Workbook]";
  }
}
