/*
 * Resize controller for a transformation object that allows rollover only when the sheet's
 * settings enable rollover on component content; otherwise it refuses rollover, whatever the base
 * controller would decide.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.view.ViewCanvas;
import app.transform3.TransformationFactory;
import app.transform3.TransformationObject;

public class RolloverController extends ComponentResizeController {

  public RolloverController(TransformationFactory transformationFactory, TransformationObject object) {
    super(transformationFactory, object);
  }

  @Override
  public boolean isRolloverAllowed(ISheet sheet, ViewCanvas canvas, Point pos) {
    boolean result = false;
    if (sheet.getSettings().isRolloverComponentContent()) {
      result = super.isRolloverAllowed(sheet, canvas, pos);
    }
    return result;
  }
}
