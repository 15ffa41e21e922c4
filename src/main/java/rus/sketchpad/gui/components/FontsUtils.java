package rus.sketchpad.gui.components;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Font lists and choices shared by the editors and property pages: the offered sizes, the fonts
 * of the system, the default serif ("antiqua") and sans-serif ("grotesque") faces, and a fallback
 * search for a face that can show given characters.
 */
public final class FontsUtils {
    private static final Log log = LogFactory.getLog(FontsUtils.class);

    /**
     * The sizes offered in the size combo, in ascending order.
     */
    public static final int[] FONT_SIZES = { 6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 32, 36, 40, 48, 56, 64, 72 };

    /**
     * Tried in order. The last entry of each list is a logical family, which firstAvailable
     * returns even when it is not listed.
     */
    private static final String[] ANTIQUA_CANDIDATES = { "Times New Roman", "DejaVu Serif", "Liberation Serif", "Serif" };
    private static final String[] GROTESQUE_CANDIDATES = { "Arial", "DejaVu Sans", "Liberation Sans", "SansSerif" };

    /** Logical family names and the names shown for them. */
    private static final String[][] REMAP = {
        { "Serif", "Serif (Times)" },
        { "SansSerif", "Sans Serif (Arial)" },
        { "Monospaced", "Monospaced (Courier)" },
        { "Dialog", "Dialog" },
        { "DialogInput", "Dialog Input" },
    };

    /**
     * Filled on first use under the class lock and never refreshed, so fonts installed later are
     * not seen.
     */
    private static List fonts;
    private static Set familyNames;
    private static String antiquaName;
    private static String grotesqueName;

    private FontsUtils() {
    }

    private static synchronized Set familyNames() {
        if (null == familyNames) {
            String[] names;
            try {
                // Any failure falls back to the five logical families that every Java runtime
                // provides.
                names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            } catch (Throwable e) {
                log.warn("Can't list the fonts of the system", e);
                names = new String[] { "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };
            }
            // Lookups in this set are exact and case-sensitive.
            familyNames = new HashSet(Arrays.asList(names));
        }
        return familyNames;
    }

    /** One plain 12pt font per family of the system, sorted by name. */
    public static synchronized List fonts() {
        if (null == fonts) {
            List names = new ArrayList(familyNames());
            // Sorted case-insensitively. The resulting list is unmodifiable and shared by all
            // callers.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            List result = new ArrayList(names.size());
            for (Object name : names) {
                // Plain and 12pt. Callers derive the style and size they need.
                result.add(new Font((String) name, Font.PLAIN, 12));
            }
            fonts = Collections.unmodifiableList(result);
        }
        return fonts;
    }

    /** The name a font is shown under in the font lists. */
    public static String _remap(Font f) {
        String family = f.getFamily();
        for (String[] pair : REMAP) {
            // Matches the logical name by family or by font name, ignoring case. Any other font is
            // shown under its family.
            if (pair[0].equalsIgnoreCase(family) || pair[0].equalsIgnoreCase(f.getName()))
                return pair[1];
        }
        return family;
    }

    private static String firstAvailable(String[] candidates) {
        Set names = familyNames();
        for (String candidate : candidates) {
            if (names.contains(candidate))
                return candidate;
        }
        // When no candidate is installed, the last candidate is returned anyway.
        return candidates[candidates.length - 1];
    }

    public static synchronized String defaultAntiquaName() {
        if (null == antiquaName)
            antiquaName = firstAvailable(ANTIQUA_CANDIDATES);
        return antiquaName;
    }

    public static synchronized String defaultGrotesqueName() {
        if (null == grotesqueName)
            grotesqueName = firstAvailable(GROTESQUE_CANDIDATES);
        return grotesqueName;
    }

    public static Font defaultAntiqua(int style, float size) {
        // The Font constructor takes only an integer size. Building at 1 and deriving to a float
        // keeps fractional sizes such as 10.5.
        return new Font(defaultAntiquaName(), style, 1).deriveFont(style, size);
    }

    public static Font defaultGrotesque(int style, float size) {
        // Built the same way as defaultAntiqua, so fractional sizes survive.
        return new Font(defaultGrotesqueName(), style, 1).deriveFont(style, size);
    }

    public static Font findAppropriateFont(String str, Font baseFont) {
        // Checks the whole string.
        return findAppropriateFont(new StringCharacterIterator(str), 0, str.length(), baseFont);
    }

    /**
     * Returns baseFont itself when it can show the characters from start to end, else a font of
     * the same style and size that can (the default faces first), else null.
     */
    public static Font findAppropriateFont(CharacterIterator text, int start, int end, Font baseFont) {
        // A null base font or an empty range returns baseFont unchanged.
        if (null == baseFont || start >= end)
            return baseFont;
        if (baseFont.canDisplayUpTo(text, start, end) == -1)
            return baseFont;
        Font candidate = defaultAntiqua(baseFont.getStyle(), baseFont.getSize2D());
        if (candidate.canDisplayUpTo(text, start, end) == -1)
            return candidate;
        candidate = defaultGrotesque(baseFont.getStyle(), baseFont.getSize2D());
        if (candidate.canDisplayUpTo(text, start, end) == -1)
            return candidate;
        // System fonts are tried in name order. The first one that covers the range is derived to
        // the base style and size.
        for (Object o : fonts()) {
            Font f = (Font) o;
            if (f.canDisplayUpTo(text, start, end) == -1)
                return f.deriveFont(baseFont.getStyle(), baseFont.getSize2D());
        }
        return null;
    }
}
