package rus.sketchpad.model;

import rus.sketchpad.helpers.EnumType;

/**
 * Used to determine object's visibility
 */
public final class Visibility extends EnumType implements Comparable {

    /**
     * Order values rank VISIBLE above HIDDEN above SUPERHIDDEN, and compareTo, max and min all
     * rely on that ranking.
     */
    public static final Visibility VISIBLE = new Visibility("visibility.visible", 2);
    public static final Visibility HIDDEN = new Visibility("visibility.hidden", 1);
    public static final Visibility SUPERHIDDEN = new Visibility("visibility.superhidden", 0);

    /**
     * Returns enum object by it's name
     */
    public static Visibility forName(String name) {
        // The cast is unchecked, so a name registered for another EnumType class would fail here.
        return (Visibility) getEnum(Visibility.class, name);
    }

    private final int order;


    private Visibility(String key, int order) {
        super(key);
        this.order = order;
    }

    public boolean isVisible() {
        return VISIBLE == this;
    }

    public boolean isActuallyVisible(boolean showHidden) {
        // && binds tighter than ||, so SUPERHIDDEN is never shown, even when showHidden is true.
        return isVisible() || HIDDEN == this && showHidden;
    }

    /**
     * Compares with other enum type objects. Type does matter
     *
     * @return difference between orders of that <code>o</code>
     */
    public int compareTo(Object o) {
        Visibility v = (Visibility) o;
        // Subtraction is safe because order stays in the range 0..2; passing a non-Visibility
        // throws ClassCastException.
        return order - v.order;
    }

    /**
     * Gets max visibility of the pair.
     * I.e. if a is visible and b is hidden then max(a, b) is a
     */
    public static Visibility max(Visibility a, Visibility b) {
        // When the two are equal, a is returned.
        if (a.compareTo(b) < 0) return b;
        return a;
    }

    /**
     * Gets min visibility of the pair.
     * I.e. if a is visible and b is hidden then min(a, b) is b
     */
    public static Visibility min(Visibility a, Visibility b) {
        if (a.compareTo(b) > 0) return b;
        return a;
    }
}
