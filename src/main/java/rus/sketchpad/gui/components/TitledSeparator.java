/*
 * A panel showing one titled separator from the JGoodies component factory; setText rebuilds it,
 * first removing every earlier child.
 */
package rus.sketchpad.gui.components;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.jgoodies.forms.factories.DefaultComponentFactory;

public class TitledSeparator extends JPanel
{
    public TitledSeparator()
    {
        super(new BorderLayout(0,0));
        setBorder(null);
    }
    
   public void setText(String title)
   {
      removeAll();
      add(DefaultComponentFactory.getInstance().createSeparator(title), BorderLayout.CENTER);	
   }
}
