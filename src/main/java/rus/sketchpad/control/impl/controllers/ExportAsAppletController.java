/*
 * Opens the applet export settings dialog, seeded from the workbook's model settings, and writes
 * the chosen settings back when they are applied. It works from three class-path resources:
 * command definitions, a default toolbox layout and toolbox presets. The commands document
 * combines the definitions with the workbook's stored commands element, or with the default
 * toolbox when none is stored. The exporter and the ExportSettingsListener share the same
 * settings, so values edited in the dialog are copied back from the exporter.
 */
package rus.sketchpad.control.impl.controllers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

import app.export.AppletExporter;
import app.resource.ClassPathResource;
import controller.AbstractTool;
import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.global.IWorkbook;
import rus.sketchpad.global.SketchpadSettings;
import rus.sketchpad.gui.dialogs.ExportSettingsDialog;
import rus.sketchpad.helpers.ProjectContext;
import rus.sketchpad.helpers.StackTraces;
import rus.sketchpad.helpers.macro.MacroGroup;
import rus.sketchpad.view.CommandManagerFactory;

public class ExportAsAppletController extends AbstractTool
{
    private static final Log log = LogFactory.getLog(ExportAsAppletController.class);
    private ProjectContext exportTemplate;
    private ProjectContext defaultTemplate;
    private ProjectContext exportResources;

    /**
     * The export with the program's own command definitions, default toolbox and toolbox presets.
     */
    public ExportAsAppletController()
    {
        this("/rus/sketchpad/gui/commands-definition.xml",
                "/rus/sketchpad/gui/commands-toolbox.xml",
                "/rus/sketchpad/gui/commands-toolbox-preset.xml");
    }

    /**
     * @param exportTemplate  class-path path of the command definitions
     * @param defaultTemplate class-path path of the default toolbox layout
     * @param exportResources class-path path of the toolbox presets
     */
    public ExportAsAppletController(String exportTemplate, String defaultTemplate, String exportResources)
    {
        super("export-as-applet");
        // Each path is wrapped as a ClassPathResource, so the three templates are read from the
        // class path.
        this.exportTemplate = new ClassPathResource(exportTemplate);
        this.defaultTemplate = new ClassPathResource(defaultTemplate);
        this.exportResources = new ClassPathResource(exportResources);
    }


    public void handleAction(ActionControllerEvent event)
    {
        IApplicationGlobal global = getApplication();
        IWorkbook workbook = global.getWorkbook();
        SketchpadSettings modelSettings = workbook.getModelSettings();
        Element element = modelSettings.getCommandsElement();
        Document doc;
        try
        {
            // A commands element stored in the workbook takes the place of the default toolbox
            // layout.
            if (element != null)
            {
                doc = CommandManagerFactory.createDocument(exportTemplate,
                        element);
            }
            else
            {
                doc = CommandManagerFactory.createDocument(exportTemplate,
                        defaultTemplate);
            }
        }
        catch (Exception ex)
        {
            // A failure to build the document is rethrown unchecked, and the dialog is not shown.
            throw new RuntimeException(ex);
        }
        // The exporter gets the definitions, presets, default toolbox, the built document's root
        // and the macro library, then the size, status bar and SCORM flags currently stored in the
        // model settings.
        AppletExporter exporter = new AppletExporter(exportTemplate,
                exportResources, defaultTemplate, doc.getRootElement(), global.getWorkbook().getMacroLibrary());
        exporter.setWidth(modelSettings.getWidth());
        exporter.setHeight(modelSettings.getHeight());
        exporter.setShowStatusBar(modelSettings.isShowStatusBar());
        exporter.setInjectSCORM(modelSettings.isInjectSCORM());
        // The listener receives the same exporter, so apply reads back whatever the dialog changed
        // on it.
        new ExportSettingsDialog(exporter, new ExportSettingsListener(workbook, exporter)).setVisible(true);
    }

    /**
     * Writes the dialog's result into the workbook: the given macro group replaces the library's
     * local group, the commands element is stored, and the size and flags are copied from the
     * exporter, mirroring the values handleAction read.
     */
    public static class ExportSettingsListener implements ExportSettingsDialog.ApplyCallback
    {
        private final IWorkbook workbook;
        private final AppletExporter exporter;

        public ExportSettingsListener(IWorkbook workbook, AppletExporter exporter)
        {
            this.workbook = workbook;
            this.exporter = exporter;
        }

        public void apply(Element commandElement, MacroGroup rootMacroGroup)
        {
            workbook.getMacroLibrary().setLocalGroup(rootMacroGroup);
            SketchpadSettings modelSettings = workbook.getModelSettings();
            // The element is logged as pretty-printed XML at warn level before it is stored.
            log.warn(StackTraces.toPrettyXml(commandElement));
            modelSettings.setCommandsElement(commandElement);
            modelSettings.setHeight(exporter.getHeight());
            modelSettings.setWidth(exporter.getWidth());
            modelSettings.setShowStatusBar(exporter.isShowStatusBar());
            modelSettings.setInjectSCORM(exporter.isInjectSCORM());
        }
    }
}
