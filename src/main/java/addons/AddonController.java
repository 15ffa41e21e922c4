package addons;

import app.control.transform.TransformationMode;

/**
 * The wiring's name for the tool that applies a transformation object to chosen objects
 * (command "transformation").
 */
public class AddonController extends TransformationMode {
}
