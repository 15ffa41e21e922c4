/*
 * Supplies SpecialGroupMember for simple members, so SpecialCommandGroup commands are built as
 * drop-down buttons; every other member kind comes from the inherited factory.
 */
package org.valtenix.command;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpecialGroupMemberFactory extends DefaultGroupMemberFactory
{
  private static final Log LOG = LogFactory.getLog(SpecialGroupMemberFactory.class);

  @Override
  public GroupMember createSimpleMember(CommandGroup group, Command command)
  {
    return new SpecialGroupMember(group, command);
  }
}
