/*
 * Builds the command trees used to pick the applet's toolbox from three CommandConfig instances.
 * The toolbox configuration supplies the available menu tree. The editable configuration layers
 * the custom configuration, or an empty one, over the default one. The selected-commands root
 * holds the toolbars tree, plus the menu tree when customization is enabled.
 */
package app.export;

import org.jdom.Element;

import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.helpers.ProjectContext;

public class ToolboxConfig {

  /**
   * Read once at class load from the sketchpad.enable-menu-customization system property; only the
   * exact value "true" enables it.
   */
  public static final boolean menuCustomizationEnabled = "true".equals(System.getProperty("sketchpad.enable-menu-customization"));

  public static final String availableCommandsTitle = ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-commands");

  public static final String selectedCommandsTitle = ResourceHelper.getString("gui.dialogs.exportasapplet.selected-commands");

  private final CommandConfig defaultConfig;
  private CommandConfig toolboxConfig;
  private final CommandConfig editableConfig;

  private final CommandNode toolboxRoot;
  private final CommandNode toolboxMenuNode;
  private final CommandNode toolboxToolbarsNode;

  private final CommandNode commandsNode;
  private final CommandNode menuNode;
  private final CommandNode toolbarsNode;
  private final CommandNode defaultMenuNode;
  private final CommandNode defaultToolbarsNode;

  public ToolboxConfig(ProjectContext defaultCtx, ProjectContext customConfigCtx,
                       ProjectContext toolboxCtx, Element customConfig) {
    this.toolboxConfig = new CommandConfig(defaultCtx, customConfigCtx);
    toolboxRoot = CommandNode.wrap(new CommandInfo(availableCommandsTitle, false, "root"));
    toolboxMenuNode = toolboxConfig.getMenuNode();
    toolboxToolbarsNode = toolboxConfig.getToolbarsNode();

    // Only the menu tree of the toolbox configuration is attached under the available-commands
    // root.
    toolboxRoot.addChild(toolboxMenuNode);

    defaultConfig = new CommandConfig(defaultCtx, toolboxCtx);

    CommandNode sourceMenuNode;
    CommandNode sourceToolbarsNode;

    // Without a custom configuration, the editable configuration wraps an empty "commands" element
    // whose lookups all fall back to defaultConfig. The starting trees then come from the default
    // nodes.
    if (customConfig != null) {
      editableConfig = new CommandConfig(customConfig, defaultConfig);
      sourceMenuNode = editableConfig.getMenuNode();
      sourceToolbarsNode = editableConfig.getToolbarsNode();
    } else {
      editableConfig = new CommandConfig(new Element("commands"), defaultConfig);
      sourceMenuNode = defaultConfig.getMenuNode();
      sourceToolbarsNode = defaultConfig.getToolbarsNode();
    }

    // The new nodes are built from clones of the source nodes' infos and bound to editableConfig,
    // not to the configuration they came from.
    menuNode = CommandNode.create((CommandInfo) sourceMenuNode.getInfo().clone(), editableConfig);
    toolbarsNode = CommandNode.create((CommandInfo) sourceToolbarsNode.getInfo().clone(), editableConfig);
    commandsNode = CommandNode.wrap(new CommandInfo(selectedCommandsTitle, false, "root"));
    // When the property is off, only the toolbars tree appears under the selected-commands root.
    if (menuCustomizationEnabled) {
      commandsNode.addChild(menuNode);
    }
    commandsNode.addChild(toolbarsNode);

    defaultToolbarsNode = defaultConfig.getToolbarsNode();
    defaultMenuNode = defaultConfig.getMenuNode();

  }

  public CommandConfig getToolboxConfig() {
    return toolboxConfig;
  }

  public CommandConfig getEditableConfig() {
    return editableConfig;
  }

  public CommandNode getToolboxMenuNode() {
    return toolboxMenuNode;
  }

  public CommandNode getToolboxToolbarsNode() {
    return toolboxToolbarsNode;
  }

  public CommandNode getCommandsNode() {
    return commandsNode;
  }

  public CommandNode getMenuNode() {
    return menuNode;
  }

  public CommandNode getToolbarsNode() {
    return toolbarsNode;
  }

  public CommandNode getDefaultMenuNode() {
    return defaultMenuNode;
  }

  public CommandNode getDefaultToolbarsNode() {
    return defaultToolbarsNode;
  }
}
