/*
 * Exposes the canvas objects of a sheet by uid. Names are the uids of every descendant of the root
 * frame except the root frame itself, and lookups are answered by the sheet's own uid queries.
 */
package rus.sketchpad.helpers.scripting.rhino;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.helpers.scripting.NameContext;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ModelHelpers;

public class SheetScripting implements NameContext {
  private final ISheet sheet;

  public SheetScripting(ISheet sheet) {
    this.sheet = sheet;
  }

  public Collection getNames() {
    List vm = ModelHelpers.descendants(sheet.getRootFrame());
    // The descendants list includes the root frame itself; removing it keeps the frame out of the
    // names.
    vm.remove(sheet.getRootFrame()); // Remove root frame
    List result = new ArrayList();
    for (Iterator ii = vm.iterator(); ii.hasNext();) {
      ICanvasObject o = (ICanvasObject) ii.next();
      result.add(o.getUid());
    }
    return result;
  }

  public boolean hasName(String name) {
    // Answered by the sheet directly, without building the name list.
    return sheet.isUidOccuped(name);
  }

  public Object getValue(String name) {
    return sheet.getObjectByUid(name);
  }

}
