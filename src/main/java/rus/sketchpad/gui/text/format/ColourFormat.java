/*
 * Decorates a format with foreground and background colours, their opacities, and offset and kern
 * values. The colour getters combine the stored RGB with the matching opacity into a single Color
 * and cache it. Each colour or opacity setter clears only the cache it affects. The static default
 * is an opaque black foreground, a fully transparent background, and zero offset and kern.
 */
package rus.sketchpad.gui.text.format;

import java.awt.Color;

public class ColourFormat extends DelegatingFormat {

  public static final FormatParameter colour = 
      new FormatParameter("colour", Color.class);
  public static final FormatParameter bgColour = 
      new FormatParameter("bgcolour", Color.class);
  public static final FormatParameter fgOpacity = 
      new FormatParameter("fg-opacity", Double.class);
  public static final FormatParameter bgOpacity = 
      new FormatParameter("bg-opacity", Double.class);
  public static final FormatParameter offset = 
      new FormatParameter("offset", PercentOffset.class);
  public static final FormatParameter kern =
      new FormatParameter("kern", PercentOffset.class);
  
  /**
   * Hold the combined colours between calls; null means they must be rebuilt from the stored
   * values.
   */
  private Color fgColourCache;
  private Color bgColourCache;
  
  protected static final Format2 defaultFormat = new SimpleFormat();
  
  static {
    ColourFormat colFormat = ColourFormat.ofColour(defaultFormat);
    colFormat.setForegroundColour(Color.BLACK);
    // This colour's own alpha is not used by getBgColour, which takes alpha from bgOpacity; with
    // opacity 0.0 the result has alpha 0.
    colFormat.setBackgroundColour(new Color(0xFF, 0xFF, 0xFF, 0x00));
    colFormat.setFGOpacity(1.0);
    colFormat.setBGOpacity(0.0);
    colFormat.setOffset(PercentOffset.ZERO);
    colFormat.setKern(PercentOffset.ZERO);
  }

  public ColourFormat() {
    this(new SimpleFormat());
  }

  public ColourFormat(Format2 wrappedFormat) {
    super(wrappedFormat);
  }
  
  /**
   * Returns the argument itself when it is already a ColourFormat, otherwise wraps it, so no
   * second wrapper is added.
   */
  public static ColourFormat ofColour(Format2 format) {
    if (format instanceof ColourFormat) {
      return (ColourFormat)format;
    }
    else {
      return new ColourFormat(format);
    }
  }
  
  /**
   * The cache is cleared by the colour and opacity setters here, so later changes through them are
   * reflected.
   */
  public Color getFgColour() {
    if (null == fgColourCache) {
      Color fgc = (Color)getValue(ColourFormat.colour);
      double fgOpacityAlpha = (Double)getValue(ColourFormat.fgOpacity);
      // Alpha is 255 times the opacity, truncated, and the stored colour's own alpha is ignored.
      // For example, 0.5 gives 127. An opacity outside 0..1 gives an alpha outside 0..255, which
      // the Color constructor rejects.
      int opacByte = (int)(0xFF * fgOpacityAlpha);
      fgColourCache = new Color(fgc.getRed(), 
          fgc.getGreen(), fgc.getBlue(), opacByte);
    }
    return fgColourCache;
  }
  
  public Color getBgColour() {
    if (null == bgColourCache) {
      Color bgc = (Color)getValue(ColourFormat.bgColour);
      double bgOpacityAlpha = (Double)getValue(ColourFormat.bgOpacity);
      int opacByte = (int)(0xFF * bgOpacityAlpha);
      // Built the same way as the foreground, from the background RGB and bgOpacity.
      bgColourCache = new Color(bgc.getRed(), 
          bgc.getGreen(), bgc.getBlue(), opacByte);
    }
    return bgColourCache;
  }

  public void setForegroundColour(Color colour) {
    setValue(ColourFormat.colour, colour);
    fgColourCache = null;
  }
  
  public void setBackgroundColour(Color colour) {
    setValue(ColourFormat.bgColour, colour);
    bgColourCache = null;
  }
  
  public void setFGOpacity(double opacity) {
    setValue(ColourFormat.fgOpacity, opacity);
    fgColourCache = null;
  }
  
  public void setBGOpacity(double opacity) {
    setValue(ColourFormat.bgOpacity, opacity);
    bgColourCache = null;
  }
  
  /**
   * Offset and kern are not part of either cached colour, so these setters leave both caches
   * alone.
   */
  public void setOffset(PercentOffset value) {
    setValue(ColourFormat.offset, value);
  }
  
  public void setKern(PercentOffset value) {
    setValue(ColourFormat.kern, value);
  }
  
}
