/*
 * Publishes a sheet as a web page that embeds an applet. export creates a project folder holding
 * an HTML page and a companion ".files" folder. It fills that folder with the applet jar, an
 * optional screenshot, a SCORM script and a settings XML, then saves the workbook there as a
 * packed construction. Each step records a path under a placeholder key, and replacePlaceholders
 * swaps the template's ${KEY} markers for those values. export reads templateFile, jarFile,
 * projectFolder and projectName, so these are set through the setters first.
 */
package app.export;

import app.resource.ClassPathResource;
import app.resource.FileFilters;
import app.resource.PersonalizedResource;
import app.resource.ResourceFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.ISheet;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.gui.LocaleManager;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.helpers.SettingsTransfer;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.helpers.macro.MacroGroup;
import rus.sketchpad.helpers.macro.MacroLibrary;
import rus.sketchpad.helpers.macro.MacroLibrary2;
import rus.sketchpad.storage.impl.XmlStorageFormat;
import rus.sketchpad.view.CommandManagerFactory;
import rus.sketchpad.view.ViewCanvas;

public class AppletExporter {
  private static final Log log = LogFactory.getLog(AppletExporter.class);

  private File projectFolder;
  private String projectName;
  private File templateFile;
  private File jarFile;
  /**
   * Both default to true, so the status bar is shown and the SCORM script is written unless a
   * caller turns them off.
   */
  private boolean showStatusBar = true;
  private boolean injectScorm = true;

  /**
   * Written into APPLET_WIDTH and APPLET_HEIGHT as decimal text; they stay 0 unless set.
   */
  private int width;
  private int height;
  /**
   * Chooses between copying the jar into the files folder under a fixed name and pointing the page
   * at the jar where it already is.
   */
  private boolean copyJar;

  private boolean copyNeighbors;
  private boolean createScreenshot;
  private MacroGroup exportMacros;
  private MacroGroup avaliableMacros;
  private final ToolboxConfig builder;

  public AppletExporter(ProjectContext defaultCtx, ProjectContext customConfigCtx, Element customConfig, MacroLibrary2 macroLibrary) {
    // The custom configuration context also serves as the toolbox context.
    this(defaultCtx, customConfigCtx, customConfigCtx, customConfig, macroLibrary);
  }

  public AppletExporter(ProjectContext defaultCtx, ProjectContext customConfigCtx, ProjectContext toolboxCtx, Element customConfig, MacroLibrary2 macroLibrary) {
    builder = new ToolboxConfig(defaultCtx, customConfigCtx, toolboxCtx, customConfig);
    exportMacros = (MacroGroup) macroLibrary.getLocalGroup().duplicate();
    exportMacros.setName(ResourceHelper.getString("gui.dialogs.exportasapplet.macros-in-applet"));
    exportMacros.setDescription(ResourceHelper.getString("gui.dialogs.exportasapplet.macros-in-applet"));
    // avaliableMacros is what MacroLibrary.merge builds from the whole library. It is labelled
    // with the localized "available macros" string as both name and description.
    avaliableMacros = (MacroGroup) MacroLibrary.merge(macroLibrary, ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-macros"), ResourceHelper.getString("gui.dialogs.exportasapplet.avaliable-macros"));
  }

  public ToolboxConfig getBuilder() {
    return builder;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public File getProjectFolder() {
    return projectFolder;
  }

  public File getTemplateFile() {
    return templateFile;
  }

  public File getJarFile() {
    return jarFile;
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

  public void setProjectFolder(File projectFolder) {
    this.projectFolder = projectFolder;
  }

  public void setTemplateFile(File templateFile) {
    this.templateFile = templateFile;
  }

  public void setJarFile(File jarFile) {
    this.jarFile = jarFile;
  }

  public void setCopyJar(boolean copyJar) {
    this.copyJar = copyJar;
  }

  public boolean isShowStatusBar() {
    return showStatusBar;
  }

  public void setShowStatusBar(boolean showStatusBar) {
    this.showStatusBar = showStatusBar;
  }

  public boolean isInjectSCORM() {
    return injectScorm;
  }

  public void setInjectSCORM(boolean injectSCORM) {
    this.injectScorm = injectSCORM;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public MacroGroup getAvaliableMacros() {
    return avaliableMacros;
  }

  /**
   * Steps run in a fixed order. The template is checked first, so nothing is created when it is
   * missing. Folders come next, then the optional copies, settings and the filled-in page. The
   * workbook is saved last, so a failure there leaves the other files already written.
   */
  public void export(ViewCanvas viewCanvas, ISheet sheet) throws Exception {

    if (!templateFile.exists()) {
      throw new IOException(ResourceHelper.formatMessage("error.publish.cant-find-template", templateFile.getAbsolutePath()));
    }

    // Keys are the names written inside ${...} in the template; USER.LANGUAGE shows that dots are
    // allowed, as the placeholder pattern accepts them.
    Map macro = new HashMap(8);
    macro.put("USER.LANGUAGE", LocaleManager.getDefault().getLanguage());

    // With projectFolder /out and projectName Demo, this gives /out/Demo/Demo.html and
    // /out/Demo/Demo.files/.
    final File projectFldr = new File(projectFolder, projectName);
    if (!projectFldr.exists()) {
      boolean result = projectFldr.mkdirs();
      if (!result) {
        throw new IOException(ResourceHelper.formatMessage("error.publish.cant-create-folder", projectFldr.getAbsolutePath()));
      }
    }
    File outHtml = new File(projectFldr, projectName + '.' + "html");
    File filesFldr = new File(projectFldr, projectName + ".files");
    // For Demo this is "./Demo.files/". It is relative to the HTML page, so the paths written into
    // the page stay valid when the Demo folder is moved as a whole.
    String htmlBasePath = "./" + projectName + ".files" + '/';
    if (!filesFldr.exists()) {
      boolean result = filesFldr.mkdirs();
      if (!result) {
        throw new IOException(ResourceHelper.formatMessage("error.publish.cant-create-folder", filesFldr.getAbsolutePath()));
      }
    }


    // The package file lives in the files folder; its contents come only from saveWorkbook at the
    // end of export.
    ResourceStore constructionResource =
                  ResourceFactory.filePackage(new File(filesFldr, projectName + '.' + FileFilters.PACKED_EXTENSION));

    // Copies everything next to the template into the project folder, recursing into subfolders,
    // but skips the template itself because the filled-in page replaces it, and skips the project
    // folder so it is never copied into itself.
    if (copyNeighbors) {
      try {
        // copyFolder treats a true answer from this filter as a rejection, so it lists what to
        // skip.
        copyFolder(templateFile.getParentFile(), projectFldr, new FileFilter() {
          public boolean accept(File f) {
            return templateFile.equals(f) || projectFldr.getAbsoluteFile().equals(f.getAbsoluteFile());
          }
        }, true);
      } catch (Exception e) {
        log.error("Error in copy neighbours", e);
        throw new IOException(ResourceHelper.formatMessage("error.copy-to-folder", outHtml.getParentFile(), projectFldr.getAbsolutePath(), StackTraces.getRootCause(e)));
      }
    }

    // When copying, the jar always gets the name mathkit-applet.jar whatever the source is called,
    // so all three macros point into the files folder with relative paths.
    if (isCopyJar()) {
      if (!jarFile.exists()) {
        throw new IOException(ResourceHelper.formatMessage("error.publish.cant-find-applet", jarFile.getAbsolutePath()));
      }
      macro.put("APPLET_JAR_DIR", htmlBasePath);
      macro.put("APPLET_JAR_NAME", "mathkit-applet.jar");
      File outJar = new File(filesFldr, "mathkit-applet.jar");
      try {
        // The target file is created before the stream opens.
        IoUtils.createFileIfMissing(outJar);

        FileOutputStream out = new FileOutputStream(outJar);
        // The nested try/finally blocks close the input and then the output even when the copy
        // throws.
        try {
          FileInputStream in = new FileInputStream(jarFile);
          try {
            IoUtils.copyStream(in, out);
          } finally {
            in.close();
          }
        } finally {
          out.close();
        }
      } catch (IOException e) {
        log.error("Error in output", e);
        throw new IOException(ResourceHelper.formatMessage("error.publish.cant-copy-applet",
                                    jarFile.getAbsolutePath(), outJar.getAbsolutePath()));
      }
      macro.put("APPLET_JAR_PATH", htmlBasePath + "mathkit-applet.jar");
    } else {
      // Without copying, the page gets jarFile's path, name and parent exactly as given, so a
      // relative jarFile yields relative values.
      macro.put("APPLET_JAR_PATH", jarFile.getPath());
      macro.put("APPLET_JAR_NAME", jarFile.getName());
      macro.put("APPLET_JAR_DIR", jarFile.getParent());
    }

    if (createScreenshot) {
      BufferedImage img = CommandManagerFactory.renderImage(viewCanvas, sheet, 10);
      String screenShotPath = htmlBasePath + "screenshot.png";
      // Resolving the relative htmlBasePath against projectFldr puts the image at
      // /out/Demo/./Demo.files/screenshot.png. The same relative string then goes into
      // SCREENSHOT_PATH, so the page and the file agree.
      File screenshotImage = new File(projectFldr, screenShotPath);
      try {
        ImageIO.write(img, "png", screenshotImage);
      } catch (IOException e) {
        log.error("Error in output image", e);
        throw new IOException(ResourceHelper.formatMessage("error.writing-file", screenshotImage.getAbsolutePath(),
                StackTraces.getRootCause(e)));
      }
      // Set only when a screenshot was made; otherwise ${SCREENSHOT_PATH} is replaced with an
      // empty string.
      macro.put("SCREENSHOT_PATH", screenShotPath);
    }

    // Unlike the other steps, an IOException here propagates without being wrapped in a localized
    // message.
    if (injectScorm) {
      File outputScorm = new File(filesFldr, "scorm-api.js");
      FileOutputStream scriptOutStream = new FileOutputStream(outputScorm);
      try {
        InputStream scorm = new ClassPathResource("/resources/scormAPI.js").getInputStream();
        try {
          IoUtils.copyStream(scorm, scriptOutStream);
        } finally {
          scorm.close();
        }
      } finally {
        scriptOutStream.close();
      }
      // The macro holds the whole script tag, so when injection is off the placeholder turns into
      // nothing and the page carries no tag.
      macro.put("SCORM_API_INCLUDED", String.format("<script type=\"text/javascript\" src=\"%s\"></script>", htmlBasePath + "scorm-api.js"));
    }

    // The settings file goes into the files folder next to the construction, with the classpath
    // copy given as the base resource. exportSettings writes the application's construction
    // defaults and settings through an XmlStorageFormat over it.
    PersonalizedResource settings = new PersonalizedResource(
            new ClassPathResource("/resources/applet-settings.xml"),
            new File(filesFldr, "applet-settings.xml"));
    IApplicationGlobal application = sheet.getWorkbook().getApplication();
    SettingsTransfer.exportSettings(application.getConstructionDefaults(), application.getApplicationSettings(),
                        new XmlStorageFormat(settings), application.getGlobalFactory());

    macro.put("APPLET_SETTINGS_PATH", htmlBasePath + "applet-settings.xml");
    // Matches the file name used for constructionResource, so the page loads the package that
    // saveWorkbook writes.
    macro.put("CONSTRUCTION_PATH", htmlBasePath + projectName + '.' + FileFilters.PACKED_EXTENSION);
    // Values become plain text, e.g. "true" or "640".
    macro.put("SHOW_STATUS_BAR", String.valueOf(showStatusBar));
    macro.put("APPLET_WIDTH", String.valueOf(width));
    macro.put("APPLET_HEIGHT", String.valueOf(height));

    // The template is read as UTF-8. Whatever writeTemplate throws is replaced by
    // cant-read-template, and the stream is closed in every case.
    InputStream templateIn = new FileInputStream(templateFile);
    try {
      writeTemplate(outHtml, new InputStreamReader(templateIn, "UTF-8"), macro);
    } catch (Exception e) {
      log.error("Error in output", e);
      throw new IOException(ResourceHelper.formatMessage("error.publish.cant-read-template", templateFile.getAbsolutePath()));
    } finally {
      templateIn.close();
    }

    saveWorkbook(sheet.getWorkbook(), constructionResource);
  }

  /**
   * Reads the whole template into one string, substitutes the placeholders and writes the result
   * as UTF-8 over outFile. Any failure is logged and replaced with the generic wrong-template
   * message.
   */
  private static void writeTemplate(File outFile, Reader in, Map placeholders) throws Exception {

    try {
      String s = replacePlaceholders(IoUtils.readString(in), placeholders);

      FileOutputStream outputStream = new FileOutputStream(outFile);
      try {
        Writer out = new OutputStreamWriter(outputStream, "UTF-8");
        try {
          out.write(s);
        } finally {
          // Closing the writer first flushes its encoded bytes; the outer finally still closes the
          // raw stream if building the writer failed.
          out.close();
        }
      } finally {
        outputStream.close();
      }
    } catch (Exception e) {
      log.error("Error htmlSource output", e);
      throw new Exception(ResourceHelper.getString("error.publish.wrong-template"));
    }
  }

  /**
   * Matches "${", one or more word characters or dots, then "}". ${APPLET_WIDTH} and
   * ${USER.LANGUAGE} match; ${A-B} does not and stays in the output untouched.
   */
  private static final Pattern placeholderPattern = Pattern.compile("\\$\\{((\\w|\\.)+)\\}");

  /**
   * Scans left to right and copies the text between matches unchanged. With width 640,
   * "w=${APPLET_WIDTH}" becomes "w=640", and "${UNKNOWN}" becomes "".
   */
  public static String replacePlaceholders(String input, Map placeholders) {
    // Starts 20% larger than the input to leave room for values longer than their markers; the
    // buffer still grows if that is not enough.
    StringBuffer sb = new StringBuffer(input.length() * 120 / 100);
    Matcher m = placeholderPattern.matcher(input);
    while (m.find()) {
      String replacement = (String) placeholders.get(m.group(1));
      if (replacement == null) {
        // A key with no value is dropped from the output rather than left as a literal marker.
        m.appendReplacement(sb, "");
      } else {
        // quoteReplacement keeps "$" and "\" in values literal, so a path such as C:\applets is
        // not read as group references.
        m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
      }
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Failures are logged and rethrown with the target store and the root cause in a localized
   * message.
   */
  private void saveWorkbook(IWorkbook workbook, ResourceStore out) throws Exception {

    try {
      workbook.saveAs(out, workbook.getApplication().getGlobalFactory());
    } catch (Exception e) {
      log.error("Error in output", e);
      throw new Exception(ResourceHelper.formatMessage("error.saving-file", out, StackTraces.getRootCause(e)));
    }
  }

  /**
   * Copies srcFolder's entries into destFolder, creating destFolder when missing. The reject
   * filter is inverted and handed down unchanged, so it applies at every depth. Directories are
   * copied only when recursive is true, and entries that are neither files nor directories are
   * skipped. The asserts run only when the JVM has assertions enabled.
   */
  private static void copyFolder(File srcFolder, File destFolder, final FileFilter forRejectFilter, boolean recursive) throws IOException {
    assert srcFolder.exists() : "srcFolder must exists!!!";
    if (!destFolder.exists()) {
      destFolder.mkdirs();
    }

    assert srcFolder.isDirectory() : "srcFolder must be directory!!!";
    assert destFolder.isDirectory() : "destFolder must be directory!!!";

    File[] rest = srcFolder.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return !forRejectFilter.accept(pathname);
      }
    });

    for (File fileOrFolder : rest) {
      File destOfFile = new File(destFolder, fileOrFolder.getName());
      // A subfolder is mirrored under the same name inside destFolder.
      if (fileOrFolder.isDirectory() && recursive) {
        copyFolder(fileOrFolder, destOfFile, forRejectFilter, recursive);
      }
      if (fileOrFolder.isFile()) {
        IoUtils.copyFile(fileOrFolder, destOfFile);
      }
    }
  }

  public MacroGroup getExportMacros() {
    return exportMacros;
  }
}
