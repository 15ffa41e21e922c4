// Small stand-in for the outside Swing command framework (commands, groups, faces, menu and toolbar
// factories, loaded from XML definitions), which no registry serves; only the members the project calls.
package org.valtenix.command;

/**
 * Group member factory of the editors and the main window (under its short name): special
 * groups become drop down buttons.
 */
public class a_2 extends SpecialGroupMemberFactory
{
  public a_2()
  {
  }
}
