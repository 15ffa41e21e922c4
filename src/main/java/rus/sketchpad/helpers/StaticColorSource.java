/*
 * Wraps one fixed Color as a ColorSource that can be saved to and read back from storage nodes and
 * shown as a solid icon. The reading constructor loads the "color" child that save writes, so both
 * must use the same key. Fields are final, so withAlpha returns a new instance instead of changing
 * this one. Equality and hashing use only the color, not the description.
 */
package rus.sketchpad.helpers;

import java.awt.Color;

import javax.swing.Icon;

import rus.sketchpad.gui.components.colorchooser.SolidColorIcon;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.view.renderers.RenderUtils;

public class StaticColorSource implements Cloneable, ColorSource, Storable {
    private final Color color;
    private final String description;

    public StaticColorSource(Color color) {
        this.color = color;
        // The description is looked up from the palette once, at construction.
        this.description = ColorPalette.getColorName(color, null);
    }

    public StaticColorSource(StorageReadNode reader) throws StorageException {
        this((Color) reader.getChild("color").getObject());
    }

    public Color get() {
        return color;
    }

    public ColorSource withAlpha(int newAlpha) {
        return new StaticColorSource(RenderUtils.withAlpha(color, newAlpha));
    }

    public int getAlpha() {
        return color.getAlpha();
    }

    public String getTypeID() {
        return "static-color-source";
    }

    public void save(StorageWriteNode child) throws StorageException {
        child.createChild("color").put(color);
    }

    public ColorSource clone() {
        try {
            // Copies field references; both fields are final.
            return (StaticColorSource) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Pizdec", e);
        }
    }

    public Icon createIcon(int width, int height) {
        return createColorIcon(color, width, height);
    }

    public static SolidColorIcon createColorIcon(Color c, int w, int h) {
        return new SolidColorIcon(c, w, h);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StaticColorSource that = (StaticColorSource) o;

        // description is not compared, which matches hashCode using only color.
        if (color != null ? !color.equals(that.color) : that.color != null) return false;

        return true;
    }

    public int hashCode() {
        return (color != null ? color.hashCode() : 0);
    }
}
