// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Names one face: the command id and the face name.
 */
public final class FaceId
{
  private final String commandId;

  private final String name;

  public FaceId(String commandId, String name)
  {
    this.commandId = commandId;
    this.name = name;
  }

  public String getCommandId()
  {
    return commandId;
  }

  public String getName()
  {
    return name;
  }

  public boolean equals(Object o)
  {
    if(!(o instanceof FaceId)) return false;
    FaceId other = (FaceId)o;
    return eq(commandId, other.commandId) && eq(name, other.name);
  }

  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode()
  {
    return (commandId == null ? 0 : commandId.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
  }

  public String toString()
  {
    return commandId + "[" + name + "]";
  }
}
