package extensions;

import app.transform2.HomothetyController;

/**
 * The wiring's name for the homothety tool (command "homothety").
 */
public class ExtensionToolController extends HomothetyController {
}
