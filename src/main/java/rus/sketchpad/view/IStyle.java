package rus.sketchpad.view;

import java.awt.Color;

import javax.swing.event.ChangeListener;

import rus.sketchpad.storage.Storable;

/**
 * Appearance of a canvas object: its color (and the palette color it was picked as) plus what
 * each kind of style adds. Listeners hear of every change.
 */
public interface IStyle extends Storable, Cloneable {
    Color getColor();

    void setColor(Color color);

    /**
     * The palette entry the color was picked as. It is kept apart from getColor, so the two may
     * differ.
     */
    Color getPaletteColor();

    void setPaletteColor(Color color);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
