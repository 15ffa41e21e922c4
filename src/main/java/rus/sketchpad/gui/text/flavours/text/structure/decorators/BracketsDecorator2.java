/*
 * Wraps another format and stores four bracket settings on it as format values: a size factor, a
 * minimum stroke thickness, and the left and right symbols. The static initializer builds one
 * shared default format. It copies the font defaults and then applies the "Brackets" entries from
 * DecoratorDefaults. createDefault4 hands out independent copies of that default. The getters read
 * the stored values back, and the escaped variants prepare the symbols for TeX output.
 */
package rus.sketchpad.gui.text.flavours.text.structure.decorators;

import java.awt.BasicStroke;
import java.awt.Stroke;

import rus.sketchpad.gui.text.format.Format2;
import rus.sketchpad.gui.text.format.FontFormat;
import rus.sketchpad.gui.text.format.FormatParameter;
import rus.sketchpad.gui.text.format.SimpleFormat;

public class BracketsDecorator2 extends FontFormat {
  
  public static final FormatParameter sizeFactor = 
          new FormatParameter("br-size-factor", Float.class);
  public static final FormatParameter minimumThickness = 
          new FormatParameter("br-minimum-thickness", Float.class);
  public static final FormatParameter leftSymbol = 
          new FormatParameter("br-left-symbol", String.class);
  public static final FormatParameter rightSymbol = 
          new FormatParameter("br-right-symbol", String.class);
  
  /**
   * Shared template read only by createDefault4, so callers never change it directly.
   */
  private static final Format2 defaultFormat = new SimpleFormat();
  
  static {
    // Font values are copied first so the bracket settings below are added on top of them. If
    // DecoratorDefaults lacks any "Brackets" entry, it throws IllegalArgumentException here, and
    // the class then fails to initialize.
    defaultFormat.copyValuesFrom(FontFormat.defaultFormat);
    BracketsDecorator2 brDec = BracketsDecorator2.of(defaultFormat);
    float szf = DecoratorDefaults.getFloat("Brackets", sizeFactor);
    brDec.setSizeFactor(szf);
    float mt = DecoratorDefaults.getFloat("Brackets", minimumThickness);
    brDec.setMinimumThickness(mt);
    String ls = DecoratorDefaults.getString("Brackets", leftSymbol);
    brDec.setLeftSymbol(ls);
    String rs = DecoratorDefaults.getString("Brackets", rightSymbol);
    brDec.setRightSymbol(rs);
  }

  public BracketsDecorator2() {
    this(new SimpleFormat());
  }

  public BracketsDecorator2(Format2 wrappedFormat) {
    super(wrappedFormat);
  }

  /**
   * Returns the same object when it is already a BracketsDecorator2, so repeated calls do not
   * stack wrappers on one format.
   */
  public static BracketsDecorator2 of(Format2 format) {
    if (format instanceof BracketsDecorator2) {
      return (BracketsDecorator2)format;
    }
    else {
      return new BracketsDecorator2(format);
    }
  }
  
  public float applySizeFactor(float size) {
    // Multiplies by the stored factor; for example, size 12 with factor 1.5 gives 18.
    return size * (Float)getValue(sizeFactor);
  }
  
  public String getLeftSymbol() {
    return (String)getValue(leftSymbol);
  }
  
  public String getRightSymbol() {
    return (String)getValue(rightSymbol);
  }
  
  public String getEscapedLeftSymbol() {
    return escapeBrace((String)getValue(leftSymbol));
  }
  
  public String getEscapedRightSymbol() {
    return escapeBrace((String)getValue(rightSymbol));
  }
  
  public Stroke createStroke(float hint) {
    // The stroke width is the hint divided by 48, raised to at least the stored minimum thickness.
    // For example, hint 96 gives 2.0, while hint 24 gives 0.5 and is lifted to the minimum if that
    // is larger.
    float w = hint / 48;
    w = Math.max(w, (Float)getValue(minimumThickness));
    return new BasicStroke(w);
  }
  
  public void setSizeFactor(float value) {
    setValue(sizeFactor, value);
  }
  
  public void setMinimumThickness(float mt) {
    setValue(minimumThickness, mt);
  }

  public void setLeftSymbol(String lsym) {
    setValue(leftSymbol, lsym);
  }

  public void setRightSymbol(String rsym) {
    setValue(rightSymbol, rsym);
  }
  
  // Braces must be escaped in TeX output.
  private static String escapeBrace(String br) {
    // Only strings that are exactly one brace are changed, so "{" becomes "\{" and anything else,
    // including null, is returned as is.
    if ("{".equals(br) || "}".equals(br)) {
      return "\\" + br;
    }
    else return br;
  }
  
  /**
   * Copies the default values into a fresh SimpleFormat, so edits to the result do not reach the
   * shared default or other copies.
   */
  public static BracketsDecorator2 createDefault4() {
    Format2 f = new SimpleFormat();
    f.copyValuesFrom(defaultFormat);
    return BracketsDecorator2.of(f);
  }

}
