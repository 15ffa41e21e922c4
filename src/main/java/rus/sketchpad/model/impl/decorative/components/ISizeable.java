package rus.sketchpad.model.impl.decorative.components;

import java.awt.Dimension;

/**
 * Something with a current size in screen pixels, e.g. a component whose border is laid out
 * around it.
 */
public interface ISizeable {
    /**
     * Size in whole screen pixels, since java.awt.Dimension holds ints.
     */
    Dimension getSize();
}
