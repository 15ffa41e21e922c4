package rus.sketchpad.model.impl.decorative.components;

import java.awt.Dimension;

/**
 * This interface lets other code ask an object for its current size.
 */
public interface SizeProvider {

    /**
     * Возвращает текущий размер объекта.
     */
    Dimension getSize();
}
