/*
 * Wraps another icon with an empty margin and, when a color is given, a one-pixel rectangle drawn
 * around the wrapped icon inside that margin. Size queries add margin plus border width on each
 * side, and paintIcon shifts the wrapped icon by the same amount. That lets the static helpers
 * nest two instances, giving a white inner line inside an outer line in the look and feel's dark
 * shadow color.
 */
package rus.sketchpad.gui.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

import rus.sketchpad.helpers.IconProvider;

public class BorderedIcon implements Icon
{
   /**
    * Not final, so setWrapped can swap the content; the reported size follows the new icon.
    */
   private Icon wrapped;
   private final int margin;
   private final Color borderColor;
   private final int borderWidth;

   public BorderedIcon(Icon wrapped, int margin, Color borderColor)
   {
       this.wrapped = wrapped;
       this.margin = margin;
       this.borderColor = borderColor;
       this.borderWidth = 1;
   }
   
   public BorderedIcon(Icon wrapped, int margin)
   {
       this.wrapped = wrapped;
       this.margin = margin;
       this.borderColor = null;
       // Only the colored form reserves a pixel for the line; here the border width is 0 and
       // paintIcon draws no rectangle.
       this.borderWidth = 0;
   }
      
   public Icon getWrapped()
   {
       return this.wrapped;      
   }
  
   public void setWrapped(Icon wrapped)
   {
       this.wrapped = wrapped;
   }
   
   public void paintIcon(Component comp, Graphics g, int x,
                         int y)
   {
      int w = wrapped.getIconWidth();
      int h = wrapped.getIconHeight();
      wrapped.paintIcon(comp,g, x+margin+borderWidth, y+margin+borderWidth);
      if (borderColor!=null) {
          g.setColor(borderColor);
          // drawRect covers one pixel more than its width and height, hence the -1: a 16x16 icon
          // with border 1 passes 17 and gets an outline 18 pixels across.
          g.drawRect(x+margin,y+margin,w + 2*borderWidth-1,h + 2*borderWidth -1);
      }
   }

   public int getIconWidth()
   {
      return wrapped.getIconWidth()+2*(margin+borderWidth) ;
   }

   public int getIconHeight()
   {
      return wrapped.getIconHeight()+2*(margin+borderWidth) ;
   }
   
   public static Icon wrapDoubleBordered(Icon icon, int margin)
   {
       BorderedIcon nested = new BorderedIcon(icon,0,Color.WHITE); 
       Color c = UIManager.getColor("controlDkShadow"); 
       return new BorderedIcon(nested, margin, c);
   }
   
   public static Icon wrapBordered(Icon icon, int margin)
   {
       Color c = UIManager.getColor("controlDkShadow"); 
       return new BorderedIcon(icon, margin, c);
   }   
 
   
   public static Icon wrapDoubleBordered(Icon icon)
   {
       // A tenth of the shorter side, so a 40x25 icon gets a margin of 2.
       final int margin = Math.min(icon.getIconWidth(),icon.getIconHeight())/10;
       return wrapDoubleBordered(icon, margin);
   }
   
   public static Icon createDoubleBordered(IconProvider iconProvider, int width, int height)
   {
       return createDoubleBordered(iconProvider, width, height, Math.min(width, height)/10);
   }
   
   public static Icon createDoubleBordered(IconProvider iconProvider, int width, int height, int margin)
   {
       // The 4 is the two one-pixel lines on each side. For 40x40 with margin 4 the inner icon is
       // 28x28, the nested icon 28+2*(0+1)=30, and the outer 30+2*(4+1)=40.
       Icon unbordered = iconProvider.createIcon(width-4-2*margin, height-4-2*margin);
       return wrapDoubleBordered(unbordered, margin);       
   }
   
}
