/*
 * Resizable component controller, built with a new RawTextView. It permits rollover only when the
 * sheet setting for component content allows it, and only then applies the inherited rollover
 * check.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;

import app.colors.RawTextView;
import app.transform3.TransformationFactory2;
import app.transform3.TransformationObject2;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.view.ViewCanvas;

/**
 * Component controller that allows rollover only when the sheet settings
 * enable rollover of component content.
 */
public class RolloverCanvasController extends ResizableComponentController
{
// --------------------------- CONSTRUCTORS ---------------------------

    public RolloverCanvasController(TransformationFactory2 clazz, TransformationObject2 object)
    {
        super(clazz, object, new RawTextView());
    }

// ------------------------ CANVAS METHODS ------------------------

    @Override
    public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point screenPoint)
    {
        // When the setting is off, this returns false without consulting the superclass at all.
        if (sheet.getSettings().isRolloverComponentContent())
            return super.isRolloverAllowed(sheet, canvas, screenPoint);
        else
            return false;
    }
}
