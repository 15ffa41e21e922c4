/*
 * A tabbed pane whose size depends on the selected tab. Its UI computes content height from the
 * selected component alone and width from the widest tab. Changing the selection resizes the
 * enclosing windows or top component to match. Tabs can also be found and selected by the type
 * string of PanelEx children. updateUI always installs this UI, so whatever look and feel is
 * active, tab sizing follows this calculation.
 */
package rus.sketchpad.gui.components;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.swixml.XTabbedPane;

import rus.sketchpad.gui.SketchpadFrame;

public class TabbedPaneEx extends XTabbedPane
{
    public void setSelectedIndex(int index)
    {
      super.setSelectedIndex(index);
      // When laid out, it walks up the parents until a SketchpadFrame or the top is reached. Each
      // window found is packed, and a parentless non-window is resized to its preferred size. A
      // SketchpadFrame and anything above it keep their size. A pane that is not yet valid is only
      // invalidated.
      if (isValid()){  	
        for(Component p=this; null!=p && ! (p instanceof SketchpadFrame ); p = p.getParent()) {   
            if (p instanceof Window) {
                ((Window)p).pack();
            } else if (p.getParent()==null) {
                p.setSize(p.getPreferredSize());
                p.invalidate();
            }     
        }
      } else {
          invalidate();
      }  	
    } 
    
    public void tryToSelectTab(String panelType)
    {
        if (null==panelType)
            return;
        // The index counts every child that getComponents returns, not only PanelEx ones. The
        // first matching panel wins; a null type or no match leaves the selection unchanged.
        int cnt = 0;
        for(Component c : getComponents()) {
            if (c instanceof PanelEx) {
                PanelEx panel = (PanelEx)c;
                if (panelType.equals(panel.getPanelType())) {
                    setSelectedIndex(cnt);
                    return;
                }
            }
            ++cnt;
        }
    }
    
    public String getCurrentTabType()
    {
        // Null when nothing is selected or the selected tab is not a PanelEx.
        String retval = null;
        Component c = this.getSelectedComponent();
        if (c instanceof PanelEx) {
            retval = ((PanelEx)c).getPanelType();  
        }
        return retval;
    }
    
    public void updateUI()
    {
    	setUI(new TabbedPaneUIEx());
    }
    
    protected class TabbedPaneUIEx extends BasicTabbedPaneUI
    {

        protected LayoutManager createLayoutManager() 
        {
            // Both policies get the same size logic, since the scroll variant adds nothing to
            // TabLayoutEx.
            if (tabPane.getTabLayoutPolicy()==JTabbedPane.SCROLL_TAB_LAYOUT) {
                return new ScrollTabLayoutEx();
            } else { /* WRAP_TAB_LAYOUT */
                return new TabLayoutEx();
            }
        }    
 
        protected class TabLayoutEx extends BasicTabbedPaneUI.TabbedPaneLayout
        {

        	protected Dimension calculateSize(boolean minimum) 
        	{
                int tabPlacement = tabPane.getTabPlacement();
                Insets insets = tabPane.getInsets();
                Insets contentInsets = getContentBorderInsets(tabPlacement);
                Insets tabAreaInsets = getTabAreaInsets(tabPlacement);

                int height = 0;
                int width = 0;
                int cpHeight = 0;
                int cpWidth = 0;

                // Determine minimum size required to display largest 
                // child in each dimension
                //
                if (tabPane.getTabCount()!=0) {
                	// Height comes from the selected tab alone and width from the widest of all
                	// tabs: a selected 200x100 tab beside a 300x400 one gives 300x100 content in
                	// preferred mode.
                	Dimension selSize = null;
                	Component c = tabPane.getSelectedComponent();
                	if (minimum) {
                		selSize = c.getMinimumSize();
                	} else {
                		selSize = c.getPreferredSize();
                	}
                    if (null!=selSize) {
                        cpHeight = selSize.height;
                        cpWidth = selSize.width;
                    
                       for (int i= 0; i< tabPane.getTabCount(); i++) {
                         Component child = tabPane.getComponentAt(i);
                         // get the preferred size for the area
                         // occupied by the tabbed pane's child
                         // components
                          if (minimum) {
                             cpWidth = Math.max(cpWidth, child.getMinimumSize().width);
                          } else {
                          	 cpWidth = Math.max(cpWidth, child.getPreferredSize().width);
                          }
                       }
                    }
                }

                width += cpWidth;
                height += cpHeight;

                int tabExtent;

                switch(tabPlacement) {
                  case LEFT:
                  case RIGHT:
                    // Calculate tab area height (width really) required to
                    // fit in left/right position and height of selected tab
                    //
                    height = Math.max(height, calculateMaxTabHeight(tabPlacement));
                    tabExtent = preferredTabAreaWidth(tabPlacement, 
                                       height - tabAreaInsets.top
                                              - tabAreaInsets.bottom);
                    width += tabExtent;
                    break;
                  case TOP:
                  case BOTTOM:
                  default:
                    // Calculate tab area width required to fit in top/bottom
                    // position and height of selected tab
                    //
                    width = Math.max(width, calculateMaxTabWidth(tabPlacement));
                    tabExtent = preferredTabAreaHeight(tabPlacement, 
                                         width - tabAreaInsets.left
                                               - tabAreaInsets.right);
                    height += tabExtent;
                }
                // Pane insets and content-border insets on both sides are added last.
                return new Dimension(width+insets.left+insets.right+contentInsets.left+contentInsets.right,
                                     height+insets.bottom+insets.top+contentInsets.top+contentInsets.bottom);
            }        	
        }
        
        protected class ScrollTabLayoutEx extends TabLayoutEx
        {
            protected ScrollTabLayoutEx()
            {
            	super();
            }        	
        }       
    }     	
}
