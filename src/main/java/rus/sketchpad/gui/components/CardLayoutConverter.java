/*
 * Builds a CardLayoutEx from SwiXML layouts whose id is "cardlayoutex". In attribute form the
 * value is split on parentheses and commas, so "cardlayoutex(4,6)" yields 4 and 6 for the two-int
 * constructor. Fewer than two ints fall back to the no-argument constructor. Constraint attributes
 * pass through as their raw string, and constraint elements yield null.
 */
package rus.sketchpad.gui.components;

import org.swixml.converters.Util;

import java.awt.LayoutManager;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;
import org.swixml.LayoutConverter;

public class CardLayoutConverter implements LayoutConverter
{

    public String getID()
    {
        return "cardlayoutex";
    }

    public LayoutManager convertLayoutAttribute(Attribute attr)
    {
      String descr = attr.getValue();
      StringTokenizer st = new StringTokenizer(descr,"(,)");
      // skip the layout name
      st.nextToken();
      int[] zArgs = Util.ia(st);
      if (zArgs.length<2) {
          return new CardLayoutEx();
      } else {
          return new CardLayoutEx(zArgs[0],zArgs[1]);
      }
    }

    public LayoutManager convertLayoutElement(Element constraints)
    {
        // A missing hgap or vgap defaults to 0, as in the element form's example above.
        int hgap = Util.getInteger(constraints,"hgap",0);
        int vgap = Util.getInteger(constraints,"vgap",0);
        return new CardLayoutEx(hgap,vgap);
    }

    public Object convertConstraintsAttribute(Attribute attr)
    {
        return attr.getValue();
    }

    public Object convertConstraintsElement(Element constraints)
    {
        return null;
    }

}
