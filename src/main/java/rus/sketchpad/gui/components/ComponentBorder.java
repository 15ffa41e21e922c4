/*
 * A Swing border that paints a delegate border and then draws a separate component over its top
 * edge. It makes that component respond to the mouse by relaying the host container's mouse events
 * to it. Painting records the component's rectangle, at a fixed horizontal offset and its
 * preferred size. Each handler tests events against that rectangle, shifts them into the
 * component's coordinates and redispatches them. A flag records whether the pointer is over the
 * component, so enter and exit events can be synthesized when it crosses the edge.
 */
package rus.sketchpad.gui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentBorder implements MouseListener, MouseMotionListener, SwingConstants, Border
{
    private static final Log log = LogFactory.getLog(ComponentBorder.class);
	
    /**
     * Horizontal position of the embedded component; dispatch subtracts it to map container points
     * to component points.
     */
    private final int offset = 5;
    
    private final Component comp;
    private final JComponent container;
    /**
     * Null until the first paint, so mouse events that arrive earlier fall outside and are
     * ignored.
     */
    private Rectangle rect;
    private final Border border;
    private boolean inComponent = false;
    
    
    public ComponentBorder(Component comp, JComponent container, Border border) 
    {
    	this.comp = comp;
    	this.container = container;
    	this.border = border;
    	container.addMouseListener(this);
    	container.addMouseMotionListener(this);
    }
    
    public boolean isBorderOpaque()
    {
    	return true;
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        border.paintBorder(c,g,x,y,width,height);
        Dimension dim = comp.getPreferredSize();
        rect = new Rectangle(offset, 0, dim.width, dim.height);
        // The painted component must be a Container. Its layout is removed for the painting call
        // and restored in the finally block even when painting throws; the throwable is logged,
        // not propagated.
        LayoutManager layout = ((Container)c).getLayout();
        try {	
          ((Container)c).setLayout(null);
          SwingUtilities.paintComponent(g, comp, (Container)c, rect);
        } catch(Throwable t){
            log.error(t.getMessage());
        } finally {
          ((Container)c).setLayout(layout);
        }     
    }
    
    public Insets getBorderInsets(Component c) 
    {		
        Dimension dim = comp.getPreferredSize();
        Insets insets = border.getBorderInsets(c);
        // Reserves at least the component's preferred height at the top so the edge it is drawn
        // over has room for it; the other insets come from the delegate border.
        insets.top = Math.max(insets.top, dim.height);
        return insets;
    }

    private void dispatchEvent(MouseEvent e) 
    {
        if (inBounds(e)) {
            dispatchEventImpl(e);
            inComponent = true;
        } else {
            inComponent = false; 
        }
    }
    
    private boolean inBounds(MouseEvent e)
    {
        return (rect!=null && rect.contains(e.getX(),e.getY()));   	
    }
    
    private void dispatchEventImpl(MouseEvent e)
    {
        dispatchEventImpl(e,e.getID());
    } 
    
    private void dispatchEventImpl(MouseEvent e, int eventID)
    {
        Point p = e.getPoint();
        p.translate(-offset, 0);
        // Sized to the painted rectangle before dispatch so the component sees the bounds it was
        // drawn with; a click at (25,8) in the container reaches it as (20,8).
        comp.setSize(rect.width, rect.height);
        comp.dispatchEvent(new MouseEvent(comp, eventID,
            e.getWhen(),  e.getModifiers(),p.x, p.y, e.getClickCount(),
            e.isPopupTrigger(), e.getButton()));
        // If handling the event invalidated the component, repainting the container makes the
        // border draw it again in its new state.
        if (!comp.isValid()) { 
            container.repaint();
        }
    }
    
    public void mouseClicked(MouseEvent e) 
    { 
        dispatchEvent(e); 
    }
    
    public void mouseEntered(MouseEvent e) 
    {
        dispatchEvent(e); 
    }
    
    public void mouseExited(MouseEvent e) 
    {
        // When the pointer leaves the container while over the component, the component is sent an
        // exit, since the bounds test alone would not send one.
        if (inComponent) {
            dispatchEventImpl(e,MouseEvent.MOUSE_EXITED);
            inComponent = false;
        } else {
          dispatchEvent(e); 
        }
    }
    
    public void mousePressed(MouseEvent e) { 
        dispatchEvent(e); 
    }
    
    public void mouseReleased(MouseEvent e) { 
        dispatchEvent(e); 
    }
    
    public void mouseDragged(MouseEvent e)
    {
        // Crossing the rectangle's edge becomes a synthesized exit or enter at the same point;
        // otherwise the event is forwarded only while inside the rectangle.
        if (inComponent && !inBounds(e)){
            dispatchEventImpl(e,MouseEvent.MOUSE_EXITED);
            inComponent = false;
        } else if (!inComponent && inBounds(e)) {
            dispatchEventImpl(e,MouseEvent.MOUSE_ENTERED);
            inComponent = true;
        } else {
            dispatchEvent(e); 
        }
    }
    
    public void mouseMoved(MouseEvent e) 
    {
        if (inComponent && !inBounds(e)){
            dispatchEventImpl(e,MouseEvent.MOUSE_EXITED);
            inComponent = false;
        } else if (!inComponent && inBounds(e)) {
            dispatchEventImpl(e,MouseEvent.MOUSE_ENTERED);
            inComponent = true;
        } else  {	
            dispatchEvent(e); 
        }        
    }
    
}
