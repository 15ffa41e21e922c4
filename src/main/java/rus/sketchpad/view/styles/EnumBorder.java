/*
 * A fixed set of border kinds, each a shared constant with a name key, plus a factory that turns a
 * kind into a Swing Border. Empty, etched and raised-bevel borders are created fresh on each call.
 * LOWERED_BEVEL hands out one shared compound border built in the static block. BUTTON returns
 * whatever the current look and feel registers as the button border.
 */
package rus.sketchpad.view.styles;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import rus.sketchpad.helpers.EnumType;

/**
 * Перечислимый тип границы.
 */
public class EnumBorder extends EnumType
{
    private static final CompoundBorder COMPOUND_BORDER;

    public static final EnumBorder EMPTY = new EnumBorder("enumborder.empty");
    public static final EnumBorder ETCHED = new EnumBorder("enumborder.etched");
    public static final EnumBorder LOWERED_BEVEL = new EnumBorder("enumborder.lowered-bevel");
    public static final EnumBorder RAISED_BEVEL = new EnumBorder("enumborder.raised-bevel");
    public static final EnumBorder BUTTON = new EnumBorder("enumborder.button");

    static
    {
        Border lowered_bevel = BorderFactory.createLoweredBevelBorder();
        Border line_border = BorderFactory.createLineBorder(Color.GRAY);
        // A gray line on the outside and a lowered bevel on the inside; this one instance is what
        // LOWERED_BEVEL returns.
        COMPOUND_BORDER = BorderFactory.createCompoundBorder(line_border, lowered_bevel);
    }

    private EnumBorder(String name)
    {
        super(name);
    }

    public Border createBorder()
    {
        if (this == EMPTY)
            return BorderFactory.createEmptyBorder();
        if (this == ETCHED)
            return BorderFactory.createEtchedBorder();
        if (this == RAISED_BEVEL)
            return BorderFactory.createRaisedBevelBorder();
        if (this == LOWERED_BEVEL)
            return COMPOUND_BORDER;
        if (this == BUTTON)
            return UIManager.getBorder("Button.border");

        // Reached only for an instance other than the five constants above.
        throw new IllegalArgumentException("Can't recognize border type:'" + getName() + "'");
    }

}
