/*
 * Looks up an object in the sheet by the uid captured at construction, so each call returns
 * whatever the sheet currently holds under that uid.
 */
package rus.sketchpad.helpers.binding;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.ICanvasObject;

public final class SheetResolver implements IObjectResolver {

    private final ISheet sheet;
    private final String uid;

    public SheetResolver(ISheet sheet, ICanvasObject object) {
        this.sheet = sheet;
        this.uid = object.getUid();
    }

    public Object getValue() {
        return sheet.getObjectByUid(uid);
    }

    public String toString() {
        return "SheetResolver: ["+uid+"]";
    }

}
