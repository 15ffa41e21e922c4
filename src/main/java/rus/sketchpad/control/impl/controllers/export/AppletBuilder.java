package rus.sketchpad.control.impl.controllers.export;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.gui.dialogs.dndtree.CommandInfo;
import rus.sketchpad.gui.dialogs.dndtree.CommandNode;
import rus.sketchpad.helpers.Commons;
import rus.sketchpad.helpers.Debug;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.helpers.io.ResourceFactory;
import rus.sketchpad.helpers.macro.IMacroGroup;
import rus.sketchpad.helpers.macro.IMacroLibrary;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.view.IViewCanvas;
import rus.sketchpad.view.ViewUtils;

/**
 * Utility class for creating applet exports and publications
 *
 * @noinspection ResultOfMethodCallIgnored
 */
public class AppletBuilder {

    private static final Log LOG = LogFactory.getLog(AppletBuilder.class);

    public static final String ALL_COMMANDS_NODE =
            SketchpadResources.getString("gui.dialogs.exportasapplet.avaliable-commands");
    public static final String SELECTED_COMMANDS_NODE =
            SketchpadResources.getString("gui.dialogs.exportasapplet.commands-to-export");

    private CommandsConfig baseConfig;
    private final CommandsConfig savedConfig;
    private final CommandsConfig nestedConfig;
    private final CommandNode baseCommandsNode;
    private final CommandNode baseMenuNode;
    private final CommandNode baseToolbarsNode;
    private final CommandNode commandsNode;
    private final CommandNode menuNode;
    private final CommandNode toolbarsNode;
    private final CommandNode defaultMenuNode;
    private final CommandNode defaultToolbarsNode;
    private File projectFolder;
    File templateFile;
    private File jarFile;
    private boolean copyJar;
    private boolean copyNeighbors;
    private boolean createScreenshot;
    private IMacroGroup exportMacros;
    private IMacroGroup avaliableMacros;

    /**
     * Constructs new AppletBuilder.
     *
     * @param commandsConfig default Mathkit commands
     * @param extNamesConfig default names for external commands
     * @param savedConfig    saved configuration element (can be null)
     * @param macroLibrary   global macro library
     */
    public AppletBuilder(final IResource commandsConfig, final IResource extNamesConfig, 
                         final Element savedConfig, final IMacroLibrary macroLibrary) {
        // The base configuration is built from the default command resources; every other
        // configuration here chains to it as a parent for id and description lookups.
        this.baseConfig = new CommandsConfig(commandsConfig, extNamesConfig);
        this.baseCommandsNode = CommandNode.createFreeNode(
                new CommandInfo(ALL_COMMANDS_NODE, false, "root"));
        // copy base menu and toolbars configuration
        this.baseMenuNode = baseConfig.getMenuNode();
        this.baseToolbarsNode = baseConfig.getToolbarsNode();
        this.baseCommandsNode.add(baseMenuNode);
        // set saved commands as default
        final CommandNode menuNode;
        final CommandNode toolbarsNode;
        if (savedConfig != null) {
            // The saved element is parsed with the base configuration as parent, so ids it does
            // not define still resolve to the default commands.
            this.savedConfig = new CommandsConfig(savedConfig, baseConfig);
            menuNode = this.savedConfig.getMenuNode();
            toolbarsNode = this.savedConfig.getToolbarsNode();
        } else {
            // With no saved element, the saved configuration is the base one itself, and the menu
            // and toolbar roots are the base nodes rather than copies.
            this.savedConfig = baseConfig;
            menuNode = this.baseMenuNode;
            toolbarsNode = this.baseToolbarsNode;
        }
        // create copies of menu and toolbars for modifications
        this.nestedConfig = new CommandsConfig(new Element("commands"), this.savedConfig);
        // Only the info is cloned here; the new node is built against the nested configuration so
        // edits in the export tree never alter the saved or base trees.
        this.menuNode = CommandNode.createNode((CommandInfo)
                menuNode.getInfo().clone(), nestedConfig);
        this.toolbarsNode = CommandNode.createNode((CommandInfo)
                toolbarsNode.getInfo().clone(), nestedConfig);
        // prepare commands tree
        this.commandsNode = CommandNode.createFreeNode(new CommandInfo(SELECTED_COMMANDS_NODE, false, "root"));
        // Only the toolbars are attached to the export tree; the menu node is kept as a field but
        // is not a child of it.
        this.commandsNode.add(this.toolbarsNode);
        // save undo copies
        this.defaultToolbarsNode = CommandNode.cloneNode(this.toolbarsNode);
        this.defaultMenuNode = CommandNode.cloneNode(this.menuNode);

        // The export group works on a copy of the local macros, so changes made for the applet do
        // not reach the library's local group.
        this.exportMacros = (IMacroGroup) macroLibrary.getLocalGroup().copy();
        this.exportMacros.setName(SketchpadResources.getString("gui.dialogs.exportasapplet.macros-in-applet"));
        this.exportMacros.setDescription(SketchpadResources.getString("gui.dialogs.exportasapplet.macros-in-applet"));

        this.avaliableMacros = MacroLibrary.buildAvaliableMacrosGroup(macroLibrary);
    }

    /**
     * Returns detaild configuration for Mathkit commands
     *
     * @return configuration for Mathkit commands
     */
    public CommandsConfig getBaseConfig() {
        return baseConfig;
    }

    /**
     * Returns configuration for nested commands
     *
     * @return current configuration
     */
    public CommandsConfig getNestedConfig() {
        return nestedConfig;
    }

    /**
     * Returns tree of available commands
     *
     * @return tree of commands
     */
    public CommandNode getBaseCommandsNode() {
        return baseCommandsNode;
    }

    /**
     * Returns default node for main menu
     *
     * @return node for main menu commands
     */
    public CommandNode getBaseMenuNode() {
        return baseMenuNode;
    }

    /**
     * Returns default node for toolbars
     *
     * @return node for toolbar commands
     */
    public CommandNode getBaseToolbarsNode() {
        return baseToolbarsNode;
    }

    /**
     * Returns tree of commands for export
     *
     * @return node for tree of commands to export
     */
    public CommandNode getCommandsNode() {
        return commandsNode;
    }

    /**
     * Returns root node for menu
     *
     * @return root node for menu item
     */
    public CommandNode getMenuNode() {
        return menuNode;
    }

    /**
     * Returns root for toolbars
     *
     * @return root node for toolbar items
     */
    public CommandNode getToolbarsNode() {
        return toolbarsNode;
    }

    /**
     * Returns folder support for files
     *
     * @return folder for all files related to project
     */
    public File getProjectFolder() {
        return projectFolder;
    }

    /**
     * Returns file from template
     *
     * @return file from template to be modified
     */
    public File getTemplateFile() {
        return templateFile;
    }

    /**
     * Returns jar file
     *
     * @return jar file
     */
    public File getJarFile() {
        return jarFile;
    }

    public CommandNode getDefaultMenuNode() {
        return defaultMenuNode;
    }

    public CommandNode getDefaultToolbarsNode() {
        return defaultToolbarsNode;
    }

    public boolean isCopyJar() {
        return copyJar;
    }

    public boolean isCopyNeighbors() {
        return copyNeighbors;
    }

    public void setCopyNeighbors(boolean copyNeighbors) {
        this.copyNeighbors = copyNeighbors;
    }

    public boolean isCreateScreenshot() {
        return createScreenshot;
    }

    public void setCreateScreenshot(boolean createScreenshot) {
        this.createScreenshot = createScreenshot;
    }

    public void setProjectFolder(final File projectFolder) {
        this.projectFolder = projectFolder;
    }

    public void setTemplateFile(final File templateFile) {
        this.templateFile = templateFile;
    }

    public void setJarFile(final File jarFile) {
        this.jarFile = jarFile;
    }

    public void setCopyJar(final boolean copyJar) {
        this.copyJar = copyJar;
    }

    public IMacroGroup getAvaliableMacros() {
        return avaliableMacros;
    }

    /**
     * Exports current applet to specified folder.
     *
     * @throws IOException if exported can't write files or projectFolder has wrong permissions
     */
    public void export(IViewCanvas view, ISheet activeSheet) throws IOException {
        // Keys put in this map replace "${KEY}" placeholders in the template; a placeholder with
        // no key is left in the HTML as it stands.
        Map templateVars = new HashMap(8);

        // The project folder name also names the HTML page, the files folder and the construction
        // file, e.g. folder "demo" gives "demo.html", "demo_files/" and "demo_files/demo.gmt".
        if (!projectFolder.exists()) {
            if (!projectFolder.mkdirs()) {
                throw new IOException(SketchpadResources.formatMessage("error.publish.cant-create-folder",
                        projectFolder.getAbsolutePath()));
            }
        }
        final String projectName = projectFolder.getName();
        final File outputFile = new File(projectFolder, projectName + '.' + "html");
        final File filesFolder = new File(projectFolder, projectName + "_files");
        // This relative prefix is what goes into the page, so the links hold only while the HTML
        // stays beside its files folder.
        final String RELATIVE_FILES_FOLDER = "./" + projectName + "_files/";

        if (!filesFolder.exists()) {
            if (!filesFolder.mkdirs()) {
                throw new IOException(SketchpadResources.formatMessage("error.publish.cant-create-folder",
                        filesFolder.getAbsolutePath()));
            }
        }
        final IResource gmtFile = ResourceFactory.open(
                new File(filesFolder, projectName + '.' + "gmt"));

        // Neighbours of the template are copied into the project folder; the filter passed here
        // selects the template file and the project folder, which copyFileTree then skips, so the
        // project folder is never copied into itself.
        if (copyNeighbors) {
            try {
                // copy all file related with project ..., excluding template, stylesheets, ...
                copyFileTree(templateFile.getParentFile(), projectFolder, new FileFilter() {
                    public boolean accept(File pathname) {
                        return templateFile.equals(pathname) || projectFolder.getAbsoluteFile().equals(pathname.getAbsoluteFile());
                    }
                }, true);
            } catch (Exception e) {
                LOG.error("Error in copy neighbours", e);
                throw new IOException(SketchpadResources.formatMessage("error.copy-to-folder", new Object[]{
                    outputFile.getParentFile(), projectFolder.getAbsolutePath(), Debug.getRootCause(e)
                }));
            }
        }

        // copy jar
        if (isCopyJar()) {
            // When the jar is copied, the page points to the copy inside the files folder under
            // the fixed name "mathkit-applet.jar".
            templateVars.put("APPLET_JAR_DIR", RELATIVE_FILES_FOLDER);
            templateVars.put("APPLET_JAR_NAME", "mathkit-applet.jar");
            final File itemFile = new File(filesFolder, "mathkit-applet.jar");
            try {
                // Both streams are closed in nested finally blocks, so a failure opening the
                // source jar still closes the output stream.
                Commons.createFileRecursive(itemFile);
                FileOutputStream os = new FileOutputStream(itemFile);
                try {
                    FileInputStream stream = new FileInputStream(jarFile);
                    try {
                        Commons.copy(stream, os);
                    } finally {
                        stream.close();
                    }
                } finally {
                    os.close();
                }
            } catch (IOException ioe) {
                LOG.error("Error in output", ioe);
                throw new IOException(SketchpadResources.formatMessage("error.publish.cant-copy-applet",
                        jarFile.getAbsolutePath(), itemFile.getAbsolutePath()));
            }
            templateVars.put("APPLET_JAR_PATH", RELATIVE_FILES_FOLDER + "mathkit-applet.jar");
        } else {
            // Without copying, the page uses the jar's own path as given, which may be absolute or
            // relative to where the page is opened.
            templateVars.put("APPLET_JAR_PATH", this.jarFile.getPath());
            templateVars.put("APPLET_JAR_NAME", this.jarFile.getName());
            templateVars.put("APPLET_JAR_DIR", this.jarFile.getParent());
        }

        // create screenshot
        if (createScreenshot) {

            // SCREENSHOT_NAME starts with "./", which File resolves inside the project folder, so
            // the same string serves as both the disk location and the page link.
            final BufferedImage image = ViewUtils.captureScreen(view, activeSheet, 10);
            final String SCREENSHOT_NAME = RELATIVE_FILES_FOLDER + "screenshot.png";
            final File itemFile = new File(projectFolder, SCREENSHOT_NAME);
            try {
                ImageIO.write(image, "png", itemFile);
            } catch (IOException ioe) {
                LOG.error("Error in output image", ioe);
                throw new IOException(SketchpadResources.formatMessage("error.writing-file",
                        itemFile.getAbsolutePath(), Debug.getRootCause(ioe)));
            }
            // SCREENSHOT_PATH is set only when a screenshot is made; without one a
            // "${SCREENSHOT_PATH}" placeholder stays unreplaced.
            templateVars.put("SCREENSHOT_PATH", SCREENSHOT_NAME);
        }
        // save gmt
        templateVars.put("CONSTRUCTION_PATH",
                RELATIVE_FILES_FOLDER + projectName + '.' + "gmt");

        // The template is always read as UTF-8, whatever the platform default.
        final FileInputStream stream = new FileInputStream(templateFile);
        try {
            AppletBuilder.writeHtmlTemplate(outputFile, new InputStreamReader(stream, "UTF-8"), templateVars);
        } catch (Exception ex) {
            LOG.error("Error in output", ex);
            throw new IOException(SketchpadResources.formatMessage("error.publish.cant-read-template",
                    templateFile.getAbsolutePath()));
        } finally {
            stream.close();
        }
        // The construction file is written last, after the page; a failure in any earlier step
        // leaves no gmt file written by this call.
        AppletBuilder.saveGMT(activeSheet.getWorkbook(), gmtFile);
    }

    public IMacroGroup getExportMacros() {
        return exportMacros;
    }

    /**
     * Write output html file
     */
    @SneakyThrows
    private static void writeHtmlTemplate(File file, Reader templateReader, Map values) {
        try {
            String htmlSource = Commons.readStreamFully(templateReader);
            // Keys are put into the pattern unescaped, so a key holding regex characters would
            // change the match; current keys are plain letters and underscores.
            for (Object value : values.entrySet()) {
                Map.Entry entry = (Map.Entry) value;
                final String key = (String) entry.getKey();
                final String value1 = (String) entry.getValue();
                // values are inserted literally, e.g. Windows paths with backslashes
                htmlSource = htmlSource.replaceAll("\\$\\{" + key + "\\}",
                        value1 == null ? null : Matcher.quoteReplacement(value1));
            }
            // The output is written as UTF-8 to match the encoding used to read the template.
            FileOutputStream file_str = new FileOutputStream(file);
            try {
                Writer writer = new OutputStreamWriter(file_str, "UTF-8");
                try {
                    writer.write(htmlSource);
                } finally {
                    writer.close();
                }
            } finally {
                file_str.close();
            }
        } catch (Exception e) {
            LOG.error("Error htmlSource output", e);
            // Any failure here, read or write, is reported as a wrong template and rethrown
            // unchecked in effect through SneakyThrows.
            throw new Exception(SketchpadResources.getString("error.publish.wrong-template"));
        }
    }

    /**
     * Save workbook as gmt file
     */
    @SneakyThrows
    private static void saveGMT(IWorkbook book, IResource constructionFile) {
        // The workbook is saved with its application's global factory; any failure is rethrown
        // with the root cause in the message.
        try {
            book.save(constructionFile, book.getApplication().getGlobalFactory());
        } catch (Exception e) {
            LOG.error("Error in output", e);
            throw new Exception(SketchpadResources.formatMessage("error.saving-file", constructionFile,
                    Debug.getRootCause(e)));
        }
    }

    /**
     * Copy all files from one folder to other folder
     *
     * @param srcFolder  source folder
     * @param destFolder destination folder
     * @param filter     filter, used to determine which files and directories
     *                   should be skipped
     * @param recursive  indicates whether nested directories should be
     *                   processed recursively
     */
    private static void copyFileTree(File srcFolder, File destFolder, final FileFilter filter,
                                    boolean recursive) throws IOException {
        assert srcFolder.exists() : "srcFolder must exists!!!";
        // The destination is created before the directory assertion so that a missing folder does
        // not fail it.
        if (!destFolder.exists()) {
            destFolder.mkdirs();
        }
        assert srcFolder.isDirectory() : "srcFolder must be directory!!!";
        assert destFolder.isDirectory() : "destFolder must be directory!!!";
        final File[] src_children = srcFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // The filter is inverted: entries it accepts are skipped, and only those it
                // rejects are copied.
                return filter.accept(pathname) ? false : true;
            }
        });
        for (int i = 0; i < src_children.length; i++) {
            final File src_part = src_children[i];
            final File dest_part = new File(destFolder, src_part.getName());
            // A directory is copied only when recursive is set; otherwise it and its contents are
            // skipped.
            if (src_part.isDirectory()) {
                if (recursive) {
                    AppletBuilder.copyFileTree(src_part, dest_part, filter, recursive);
                }
            }
            if (src_part.isFile()) {
                Commons.copyFile(src_part, dest_part);
            }
        }
    }

}
