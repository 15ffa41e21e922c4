package rus.sketchpad.gui.TeX.util;

import java.awt.Font;
import java.util.Collections;

/**
 * Presents an upright and an italic font under one name so lookups by name work for both.
 */
class Parameters$FontMultiplexor extends Font {
    private final Font plainFont;
    private final Font italicFont;
    private final String fontName;

    Parameters$FontMultiplexor(Font plainFont, Font italicFont, String fontName) {
        // The base font is built with no attributes; styling goes through deriveFont to the
        // wrapped fonts.
        super(Collections.EMPTY_MAP);
        this.plainFont = plainFont;
        this.italicFont = italicFont;
        this.fontName = fontName;
    }

    // Plain and bold styles come from the upright font, all other styles from the italic one
    @Override
    public Font deriveFont(int style, float size) {
        // Bold is drawn from the upright font, so bold italic and italic both use the italic font.
        if (PLAIN == style || BOLD == style)
            return plainFont.deriveFont(style, size);
        else
            return italicFont.deriveFont(style, size);
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public String getName() {
        return fontName;
    }
}
