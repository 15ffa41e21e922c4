/*
 * Builds a command-manager configuration document through ViewUtils and opens the export settings
 * dialog with an AppletBuilder for it. The commands come from the workbook's own commands element
 * when it has one, otherwise from the fallback command file. In both cases the settings file is
 * also passed in. The three resources are fixed at construction and reused on every call to
 * execute.
 */
package rus.sketchpad.control.impl.controllers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.control.impl.AbstractActionController;
import rus.sketchpad.control.impl.controllers.export.AppletBuilder;
import rus.sketchpad.global.IApplicationGlobal;
import rus.sketchpad.gui.dialogs.ExportSettingsDialog;
import rus.sketchpad.helpers.IResource;
import rus.sketchpad.view.ViewUtils;

/**
 * класс для обновления настроек в апплете
 */
public class ExportSettingsController extends AbstractActionController {
    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(ExportSettingsController.class);
    /**
     * ID для Экспорта настроечного файла
     */
    public static final String TYPE_ID = "settings-of-export";

    /**
     * настроечны файл в апплетовской папке
     */
    private IResource resource;

    /**
     * апплетовская папка
     */
    private IResource targetResource;
    /**
     * запасной файл команд
     */
    private IResource fallbackResource;

    /**
     * Конструктор.
     *
     * @param resource         настроечный файл
     * @param targetResource   апплетовская папка
     * @param fallbackResource запасной файл команд
     */
    public ExportSettingsController(final IResource resource, final IResource targetResource, final IResource fallbackResource) {
        super(TYPE_ID);
        this.resource = resource;
        this.targetResource = targetResource;
        this.fallbackResource = fallbackResource;
    }

    /**
     * Выполнить.
     *
     * @param actionControllerEvent событие
     */
    public void execute(final ActionControllerEvent actionControllerEvent) {
        final IApplicationGlobal global = getApplication();
        // A null commands element means the workbook carries no commands of its own, so the
        // fallback command file is used instead.
        final Element e = global.getWorkbook().getCommandsElement();
        final Document doc;
        try {
            if (e != null) {
                doc = ViewUtils.generateCommandManagerConfig(resource, e);
            } else {
                doc = ViewUtils.generateCommandManagerConfig(resource, fallbackResource);
            }
        } catch (final Exception ex) {
            // Any failure while generating the configuration is rethrown unchecked, so execute
            // stops before a dialog is created.
            throw new RuntimeException(ex);
        }

        // The builder receives the settings file, the applet folder, the root element of the
        // generated document and the workbook's macro library. A new dialog is built and shown on
        // each call.
        new ExportSettingsDialog(global, new AppletBuilder(resource, targetResource, doc.getRootElement(), global.getWorkbook().getMacroLibrary())).setVisible(true);
    }
}
