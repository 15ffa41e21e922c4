/*
 * A titled radio-button group for choosing text alignment, exposed as an int from 0 to 3 and
 * reported to listeners as an "alignment" property change. One listener on every button model
 * recomputes the alignment from the selection. It fires only when the result differs from the
 * cached field, and setAlignment also updates that cache after changing the selection. Labels come
 * from the gui_form resource bundle.
 */
package rus.sketchpad.gui.components;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.LocaleManager;

public class TextAlignmentSelector extends JPanel
{
    private final ResourceBundle resources = LocaleManager.getBundle("resources/gui_form");
    private final JRadioButton left;
    private final JRadioButton right;
    private final JRadioButton center; 
    private final JRadioButton justify;
    /**
     * Starts at 0, matching the left button selected in the constructor.
     */
    private int alignment;
    
    public TextAlignmentSelector()
    {
        setBorder(BorderFactory.createTitledBorder(tr("text.panel.alignment")));  		
        left = new JRadioButton(tr("text.align.left"));
        right = new JRadioButton(tr("text.align.right"));
        center = new JRadioButton(tr("text.align.center"));
        justify = new JRadioButton(tr("text.align.justify"));
        // Starts disabled, so users cannot pick it by clicking; setAlignment(3) can still select
        // it.
        justify.setEnabled(false);
        
        ButtonGroup bg = new ButtonGroup();
        bg.add(left);
        bg.add(right);
        bg.add(center);
        bg.add(justify);
        left.setSelected(true);
        
        // A 2x2 grid framed by 4dlu gaps: left and right on the first row, center and justify on
        // the second.
        setLayout(new FormLayout("4dlu, f:pref:g, 4dlu, f:pref:g, 4dlu",
                                "4dlu, f:pref:g, 4dlu, f:pref:g, 4dlu"));
        CellConstraints cc = new CellConstraints();
        add(left, cc.xy(2,2));
        add(right, cc.xy(4,2));
        add(center, cc.xy(2,4));
        add(justify, cc.xy(4,4));
        
        ChangeListener listener = new ChangeListener(){
            public void stateChanged (ChangeEvent ev) 
            {
                // Button models also report arm, press and rollover changes; comparing with the
                // cache keeps those from firing a property change.
                int newAlignment = getAlignment();
                if (alignment!=newAlignment) {
                    changed(alignment, newAlignment);
                }
                alignment = newAlignment;
            }           
        };
        left.getModel().addChangeListener (listener); 
        right.getModel().addChangeListener (listener); 
        center.getModel().addChangeListener (listener);
        justify.getModel().addChangeListener (listener);
    }
    
    // 0 = left, 1 = right, 2 = center, 3 = justify
    public int getAlignment()
    {
        if (left.isSelected()) {
            return 0;
        }
        if (right.isSelected()) {
            return 1;
        }
        if (center.isSelected()) {
            return 2;
        }
        // Any state with none of the first three buttons selected reads as 3.
        return 3;
    }
    
    public void setAlignment(int align)
    {
        int oldAlignment = alignment;
    	// A value equal to the cache does nothing and fires nothing; a different value outside 0
    	// to 3 throws.
    	if(align==alignment) {
    		return;
    	}
        switch(align) {
            case 0:
                left.setSelected(true);
                break;
            case 1:
                right.setSelected(true);
                break;
            case 2:
                center.setSelected(true);
                break;
            // Value 3 selects the justify button, so the button state afterwards reads as 3 like the
            // cached alignment.
            case 3:
                justify.setSelected(true);
                break;
            default:
                throw new IllegalArgumentException("Invalid alignment value "+align);
		}
        alignment = align;
        changed(oldAlignment,align);
    }
    
    
    public void setJustifyVisible(boolean visible)
    {
        justify.setVisible(visible);
        // Hiding justify while it is selected moves the selection to left, which the listener
        // reports as a change from 3 to 0.
        if (justify.isSelected() && !visible)
            left.setSelected(true);
    }
    
    
    private void changed(Object oldValue, Object newValue)
    {
        firePropertyChange("alignment", oldValue, newValue);
    }
    
    private String tr(String key)
    {
        // A missing key throws MissingResourceException.
        return resources.getString(key);
    }
    
}
