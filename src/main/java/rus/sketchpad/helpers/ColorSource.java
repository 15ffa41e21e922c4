/*
 * Supplies a Color with an alpha value and an icon, and can produce a copy at a different alpha.
 */
package rus.sketchpad.helpers;

import java.awt.Color;

public interface ColorSource extends IconProvider {

    public Color get();

    public ColorSource withAlpha(int opaque);

    public int getAlpha();

    public ColorSource clone();
}
