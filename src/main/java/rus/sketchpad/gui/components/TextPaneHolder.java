/*
 * A border-layout panel that holds a text component and can sit in a scroll pane as its view. It
 * passes scroll increments on to its first child when that child is a text component. In each
 * direction it fills the viewport while the viewport is larger than its preferred size and lets
 * the scroll pane scroll once it is not.
 */
package rus.sketchpad.gui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.text.JTextComponent;

public class TextPaneHolder extends JPanel implements Scrollable
{
    public TextPaneHolder()
    {
        super(new BorderLayout());
    }
    
    public Dimension getPreferredScrollableViewportSize() 
    {
        return getPreferredSize();
    }
    
    public int getScrollableUnitIncrement(Rectangle visibleRect,
            int orientation,
            int direction)
    {
        JTextComponent wrapped = getWrapped();
        if (wrapped!=null) {
            return wrapped.getScrollableUnitIncrement(visibleRect, orientation, direction);
        } else {
            // Without a text child, each scroll step moves one pixel.
            return 1;
        }
    }
    
    public int getScrollableBlockIncrement(Rectangle visibleRect,
            int orientation,
            int direction) 
    {
        JTextComponent wrapped = getWrapped();
        if (wrapped!=null) {
            return wrapped.getScrollableBlockIncrement(visibleRect, orientation, direction);
        } else { 
            return 1;
        }
    }
            
    public boolean getScrollableTracksViewportWidth()
    {
        if (getParent() instanceof JViewport) {
            // A 500-wide viewport with a 400-wide preferred size stretches the panel to 500; at
            // 300 this returns false and the content scrolls horizontally.
            return ((JViewport)getParent()).getWidth() 
                    > getPreferredSize().width;
        }
        return false;
    }
    
    
    public boolean getScrollableTracksViewportHeight()
    {
        if(getParent() instanceof JViewport) {
            return ((JViewport)getParent()).getHeight() 
                    > getPreferredSize().height;
        }
        return false;
        
    }
    
    private JTextComponent getWrapped()
    {
        JTextComponent wrapped = null;
        // Only the first child is considered; an empty panel or any other component type yields
        // null.
        if (getComponentCount()>0) {
            Component c = getComponent(0);
            if (c instanceof JTextComponent) {
                wrapped = (JTextComponent)c;
            }
        }
        return wrapped;
    }
}
