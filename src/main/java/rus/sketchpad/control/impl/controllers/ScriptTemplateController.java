package rus.sketchpad.control.impl.controllers;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import controller.AbstractTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.view.ViewHelpers;

/**
 * Writes a script over the selected objects from one of the script templates (show, hide,
 * toggle, move, smooth move, reload, presentation, check) and puts it on the clipboard, ready to
 * be pasted into a script.
 */
public class ScriptTemplateController extends AbstractTool {

    /**
     * A script template: its name in the list, the script it makes from the objects, and whether
     * it can be made from them at all.
     */
    public interface ITemplate {
        String getName();

        String apply(List objects);

        boolean isApplicable(List objects);
    }

    private final List templates = new ArrayList();

    public ScriptTemplateController() {
        super("script-template");
        templates.add(new ScriptTemplateControllerClosure(this));
        templates.add(new ScriptTemplateControllerClosure2(this));
        templates.add(new ScriptTemplateControllerClosure3(this));
        templates.add(new ScriptTemplateControllerClosure4(this));
        templates.add(new ScriptTemplateControllerClosure5(this));
        templates.add(new ScriptTemplateControllerClosure6(this));
        templates.add(new ScriptTemplateControllerClosure7(this));
        templates.add(new ScriptTemplateControllerClosure8(this));
    }

    public List getTemplates() {
        return templates;
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        final List objects = getActiveSheet().getSelection().list();
        final List applicable = new ArrayList();
        final List names = new ArrayList();
        for (Iterator i = templates.iterator(); i.hasNext();) {
            ITemplate template = (ITemplate) i.next();
            if (template.isApplicable(objects)) {
                applicable.add(template);
                names.add(template.getName());
            }
        }
        if (applicable.isEmpty()) {
            return;
        }
        Object chosen = ViewHelpers.showSelectionDialog(names, names.get(0));
        if (chosen == null) {
            return;
        }
        ITemplate template = (ITemplate) applicable.get(names.indexOf(chosen));
        String script = template.apply(objects);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(script), null);
        getApplication().getViewManager().showStatus(script);
    }
}
