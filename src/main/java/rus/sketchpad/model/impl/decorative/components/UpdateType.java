package rus.sketchpad.model.impl.decorative.components;

public enum UpdateType {
  /**
   * Reparse and invalidate.
   */
  REPARSE,

  /**
   * Update style and invalidate.
   */
  STYLE,

  /**
   * Update layout for size and invalidate.
   */
  LAYOUT_SIZE,

  /**
   * Invalidate.
   */
  INVALIDATE,

  /**
   * No update.
   */
  NONE;

  /**
   * Order of declaration is the priority: REPARSE precedes everything, NONE precedes only itself.
   */
  public boolean precedes(UpdateType another) {
    return compareTo(another) <= 0;
  }

  /**
   * Keeps the stronger of the two requests, e.g. STYLE merged with INVALIDATE gives STYLE.
   */
  public UpdateType merge(UpdateType another) {
    return precedes(another) ? this : another;
  }
}
