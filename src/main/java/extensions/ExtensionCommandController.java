package extensions;

import app.transform2.ReflectionController;

/**
 * The wiring's name for the reflection tool (command "reflection").
 */
public class ExtensionCommandController extends ReflectionController {
}
