/*
 * Declares a factory for Swing icons of a requested width and height.
 */
package rus.sketchpad.helpers;

import javax.swing.Icon;

public interface IconProvider {
    Icon createIcon(int width, int height);
}
