package extensions;

import app.transform2.TranslationMode;

/**
 * The wiring's name for the translation tool (command "translation"): the current wiring lists
 * the five transformation tools under these names, where the older wiring listed them as
 * Translation, Rotation, Reflection, Homothety and Transformation controllers.
 */
public class ExtensionController extends TranslationMode {
}
