/*
 * Text-component controller that uses a SwitchingTextView as its view. Rollover over the component
 * content is refused unless the sheet settings enable it; when enabled, the inherited check
 * decides.
 */
package rus.sketchpad.control.impl.canvascontrollers;

import java.awt.Point;

import app.colors.SwitchingTextView;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.model.impl.decorative.components.TextComponent2;
import rus.sketchpad.model.impl.decorative.components.TextObject2;
import rus.sketchpad.view.ViewCanvas;

public class ComponentContentController extends ResizableComponentController
{
	public ComponentContentController(TextComponent2 renderer, TextObject2 model)
	{
		super(renderer, model, new SwitchingTextView());
	}

	@Override
	public boolean isRolloverAllowed(ISheet activeSheet, ViewCanvas activeCanvas, Point screenPoint)
	{
		// The sheet setting is checked first, so turning it off stops rollover whatever the
		// inherited check would return.
		if (activeSheet.getSettings().isRolloverComponentContent())
			return super.isRolloverAllowed(activeSheet, activeCanvas, screenPoint);
		return false;
	}
}
