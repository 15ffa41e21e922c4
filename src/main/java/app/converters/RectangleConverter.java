/*
 * Converts a comma-separated attribute value into a java.awt.Rectangle for SwiXML.
 */
package app.converters;

import java.awt.Rectangle;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.swixml.Converter;
import org.swixml.Localizer;

public final class RectangleConverter implements Converter {

  public static final Class rectangleClass = Rectangle.class;


  // Parses "x, y, width, height"; missing values stay 0.
  public Object convert(Class type, Attribute attribute, Localizer localizer) {
    // A null attribute gives null rather than an empty rectangle.
    if (attribute != null) {
      // StringTokenizer skips empty fields, so "5,,7" sets x=5 and y=7. Tokens after the fourth
      // are ignored, and a non-numeric token throws NumberFormatException. For example, "10, 20"
      // gives Rectangle(10,20,0,0).
      StringTokenizer st = new StringTokenizer(attribute.getValue(), ",");
      int x = 0, y = 0, w = 0, h = 0;
      if (st.hasMoreTokens()) {
        x = Integer.parseInt(st.nextToken().trim());
      }
      if (st.hasMoreTokens()) {
        y = Integer.parseInt(st.nextToken().trim());
      }
      if (st.hasMoreTokens()) {
        w = Integer.parseInt(st.nextToken().trim());
      }
      if (st.hasMoreTokens()) {
        h = Integer.parseInt(st.nextToken().trim());
      }

      return new Rectangle(x, y, w, h);
    } else {
      return null;
    }
  }


  public Class convertsTo() {
    return rectangleClass;
  }

}
