/*
 * Member factory for undo/redo groups. It produces UndoRedoGroupMember for simple members, plain
 * expansion members, and an UndoRedoContainerManager that fills a PopupList. The glue, separator,
 * lazy and inline kinds throw UnsupportedOperationException.
 */
package org.valtenix.command;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A basic factory that can create action commands and expansion points for
 * use in CommandGroup that will be used for Undo/Redo actions.
 *
 */
public class UndoRedoGroupMemberFactory implements GroupMemberFactory
{
  private static final Log LOG = LogFactory.getLog(UndoRedoGroupMemberFactory.class);

  public UndoRedoGroupMemberFactory()
  {
  }

  public GroupMember createGlueMember()
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  public GroupMember createSeparatorMember()
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  public GroupMember createSimpleMember(CommandGroup group, Command command)
  {
    // The assert only runs when assertions are enabled; when they are not, a command that is not
    // an ActionCommand fails at the cast with ClassCastException.
    assert command instanceof ActionCommand : "Only ActionCommand members is allowed";
    return new UndoRedoGroupMember(group, (ActionCommand)command);
  }

  public GroupMember createLazyMember(CommandGroup group, String id, boolean isSeparator)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  public GroupMember createInlineMember(CommandGroup group, CommandGroup otherGroup)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  public ExpansionGroupMember createExpansionMember(String id)
  {
    return new ExpansionMember(id);
  }

  /**
   * Each call returns a new manager, so every container bound to the group gets its own manager.
   */
  public GroupContainerManager createContainerManager()
  {
    return new UndoRedoContainerManager();
  }
}
