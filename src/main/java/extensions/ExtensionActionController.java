package extensions;

import app.transform2.RotationController;

/**
 * The wiring's name for the rotation tool (command "rotation").
 */
public class ExtensionActionController extends RotationController {
}
