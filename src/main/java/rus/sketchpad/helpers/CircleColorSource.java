/*
 * Hands out colors from a fixed, non-empty list in round-robin order, using a cursor that moves on
 * each get. It can also step from a given color to the one after it, build a copy with a new
 * alpha, and draw a swatch icon. It is written to storage under a "colors" child, which the
 * reading constructor reads back. Equality and hash depend only on the list, never on the cursor.
 */
package rus.sketchpad.helpers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import rus.sketchpad.gui.components.colorchooser.ColorSwatchIcon;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.Storable;
import rus.sketchpad.storage.StorageReadNode;
import rus.sketchpad.storage.StorageWriteNode;
import rus.sketchpad.view.renderers.RenderUtils;

public class CircleColorSource implements Cloneable, ColorSource, Storable {

    private final List<Color> colors;
    private int num = 0;
    
    private final String description = "";

    public CircleColorSource(List<Color> colors) {
        if (colors.isEmpty()) throw new IllegalArgumentException("Should be more 1 or more colors!");
        // The caller's list is kept as is, not copied; a null list fails here with
        // NullPointerException from isEmpty.
        this.colors = colors;
    }
    
    public CircleColorSource(StorageReadNode reader) throws StorageException {
        this((List<Color>)reader.getChild("colors").getObject());
    }

    public Color get() {
        try {
            return colors.get(num);
        } finally {
            // This runs after the return value is read, so the current color is returned and then
            // the cursor moves: with three colors and num 2, get returns the third color and num
            // becomes 0.
            num = (num + 1) % colors.size();
        }
    }

    public Color nextColor(Color color) {
        final int size = colors.size();
        for(int i = 0; i < size; i++) {
            // The first match wins, and the last color wraps to the first. A color not in the list
            // falls through to get, which also moves the cursor.
            if (colors.get(i).equals(color)) return colors.get((i+1) % size);
        }
        return get();
    }


    public ColorSource withAlpha(int alpha) {
        final List<Color> list = new ArrayList<Color>(colors.size());        
        for (Color color : colors) {
            list.add(RenderUtils.withAlpha(color, alpha));
        }
        return new CircleColorSource(list);
    }

    public int getAlpha() {
        // Reads the color the next get would return, without moving the cursor.
        return colors.get(num).getAlpha();
    }

    public String getTypeID() {
        return "circle-color-source";
    }

    public void save(StorageWriteNode writer) throws StorageException {
        writer.createChild("colors").put(colors);        
    }

    @Override
    public ColorSource clone() {
        try {
            final CircleColorSource copy = (CircleColorSource) super.clone();
            // super.clone shares the same colors list, so only the cursor is reset, to start the
            // copy at the first color.
            copy.num = 0;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Pizdec", e);
        }
    }

    public Icon createIcon(int width, int height) {
        return new ColorSwatchIcon(colors, width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CircleColorSource that = (CircleColorSource) o;

        if (colors != null ? !colors.equals(that.colors) : that.colors != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 31 * (colors != null ? colors.hashCode() : 0);
    }
}
