/*
 * Wraps canvas objects in resolvers bound to one sheet. Call canWrap first, because wrap casts its
 * argument to ICanvasObject.
 */
package rus.sketchpad.helpers.binding;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;

public class SheetResolverFactory implements IObjectResolverFactory{

  private final ISheet sheet;

  public SheetResolverFactory(ISheet sheet) {
    this.sheet = sheet;
  }

  public boolean canWrap(Object nested) {
    return nested instanceof ICanvasObject;
  }

  public IObjectResolver wrap(Object nested) {
    ICanvasObject co=(ICanvasObject) nested;
    return new SheetResolver(sheet,co);
  }
}
