// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

import java.util.List;

import javax.swing.JComponent;

/**
 * Group member factory of the editors and the main window: special groups become drop down
 * buttons, configured by the toolbar factory as its other buttons are.
 */
public class DropDownGroupMemberFactory extends SpecialGroupMemberFactory
{
  public DropDownGroupMemberFactory()
  {
  }

  public GroupMember createSimpleMember(CommandGroup group, final Command command)
  {
    return new SpecialGroupMember(group, command)
    {
      public void addComponentTo(JComponent container, Object factory, String faceId, List existingItems, int position)
      {
        if(factory instanceof DefaultToolbarFactory && command instanceof FrontableCommandGroup)
          ((FrontableCommandGroup)command).createDropDownButton((DefaultToolbarFactory)factory).addToContainer(container);
        else
          super.addComponentTo(container, factory, faceId, existingItems, position);
      }
    };
  }
}
