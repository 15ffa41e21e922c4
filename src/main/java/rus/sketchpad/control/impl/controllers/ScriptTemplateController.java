/*
 * Builds a script line from the current selection. handleAction asks each template, in list order,
 * whether it applies to the selected objects, offers the names of those that do in a selection
 * dialog with the first as default, and runs the chosen one's apply. The result is put on the
 * system clipboard and also shown as status. Most templates write the selected objects' UIDs into
 * one call, and apply assumes that isApplicable has already passed.
 */
package rus.sketchpad.control.impl.controllers;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import circle.CircleObject;
import controller.AbstractTool;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.global.SketchpadResources;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;
import rus.sketchpad.model.IPointObject;
import rus.sketchpad.model.impl.decorative.components.TextInputField;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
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
        /**
         * The label shown in the selection dialog; handleAction also maps the chosen label back to
         * its template through this text.
         */
        String getName();

        /**
         * Builds the script from the objects in list order; some templates throw on lists they do
         * not accept, so callers check isApplicable first.
         */
        String apply(List objects);

        boolean isApplicable(List objects);
    }

    /**
     * Holds ITemplate instances in the order the dialog lists them; the raw list makes
     * handleAction cast each element.
     */
    private final List templates = new ArrayList();

    /**
     * With an empty selection only the reload template applies. With two selected objects show,
     * hide, toggle, move, smooth move, reload and presentation are offered, and check too when
     * both objects are of the kinds it accepts.
     */
    public ScriptTemplateController() {
        super("script-template");
        templates.add(new ShowObjectsTemplate(this));
        templates.add(new HideObjectsTemplate(this));
        templates.add(new ToggleVisibilityTemplate(this));
        templates.add(new MovePointTemplate(this));
        templates.add(new SmoothMovePointTemplate(this));
        templates.add(new ReloadWorkbookTemplate(this));
        templates.add(new PresentationTemplate(this));
        templates.add(new CheckTemplate(this));
    }

    /**
     * Returns the field's own list, so a caller that adds a template changes what the dialog
     * offers.
     */
    public List getTemplates() {
        return templates;
    }

    @Override
    public void handleAction(ActionControllerEvent event) {
        // The order of this list decides the order of UIDs in the script and, for the two move
        // templates, which UID comes first.
        final List objects = getActiveSheet().getSelection().list();
        // applicable and names run in parallel: names.get(k) is the name of applicable.get(k),
        // which lets the chosen name be turned back into its template.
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
        // A null choice ends the command with nothing copied.
        if (chosen == null) {
            return;
        }
        // indexOf returns the first match, so if two applicable templates shared a name the
        // earlier one would run.
        ITemplate template = (ITemplate) applicable.get(names.indexOf(chosen));
        String script = template.apply(objects);
        // With a null owner, no callback is registered for when the clipboard content is later
        // replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(script), null);
        getApplication().getViewManager().showStatus(script);
    }

    private static class ShowObjectsTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        ShowObjectsTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-show.name");
        }

        /**
         * Example: UIDs a and b give "showObjects(  a, b);", with a doubled space after the
         * parenthesis because both the prefix and each UID add one.
         */
        public String apply( List objects) {
            StringBuffer sb = new StringBuffer(200);
            sb.append("showObjects( ");

            for ( Iterator iter = objects.iterator(); iter.hasNext();) {
                ICanvasObject object = (ICanvasObject) iter.next();
                sb.append(" ").append(object.getUid());
                if (iter.hasNext())
                    sb.append(",");
            }

            sb.append(");");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            return !objects.isEmpty();
        }
    }

    private static class HideObjectsTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        HideObjectsTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-hide.name");
        }

        /**
         * Same layout as show with another function name, e.g. "hideObjects(  a);" for a single
         * object.
         */
        public String apply( List objects) {
            StringBuffer sb = new StringBuffer(200);
            sb.append("hideObjects( ");

            for ( Iterator iter = objects.iterator(); iter.hasNext();) {
                ICanvasObject object = (ICanvasObject) iter.next();
                sb.append(" ").append(object.getUid());
                if (iter.hasNext())
                    sb.append(",");
            }

            sb.append(");");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            return !objects.isEmpty();
        }
    }

    private static class ToggleVisibilityTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        ToggleVisibilityTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-toggle.name");
        }

        /**
         * Same layout again, e.g. "toggleObjectsVisibility(  a, b);" for UIDs a and b.
         */
        public String apply( List objects) {
            StringBuffer sb = new StringBuffer(200);
            sb.append("toggleObjectsVisibility( ");

            for ( Iterator iter = objects.iterator(); iter.hasNext();) {
                ICanvasObject object = (ICanvasObject) iter.next();
                sb.append(" ").append(object.getUid());
                if (iter.hasNext())
                    sb.append(",");
            }

            sb.append(");");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            return !objects.isEmpty();
        }
    }

    private static class MovePointTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        MovePointTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-move.name");
        }

        public String apply( List objects) {
            // isApplicable admits exactly two objects, so this guard is only reached when apply is
            // called without that check.
            if (objects.size() != 2)
                throw new IllegalArgumentException("2 objects required");

            StringBuffer sb = new StringBuffer(200);
            // Example: UIDs p and q give "movePointTo( p, q );", with the first selected object
            // first.
            sb.append("movePointTo( ").append(( (ICanvasObject) objects.get(0) ).getUid()).append(", ");
            sb.append(( (ICanvasObject) objects.get(1) ).getUid()).append(" );");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            return objects.size() == 2;
        }
    }

    private static class SmoothMovePointTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        SmoothMovePointTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-smove.name");
        }

        public String apply( List objects) {
            if (objects.size() != 2)
                throw new IllegalArgumentException("2 objects required");

            StringBuffer sb = new StringBuffer(200);
            sb.append("smoothMovePointTo( ").append(( (ICanvasObject) objects.get(0) ).getUid()).append(", ");
            // Same call as the move template with a fixed third argument, e.g. "smoothMovePointTo(
            // p, q, 0.05 );".
            sb.append(( (ICanvasObject) objects.get(1) ).getUid()).append(", 0.05 );");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            return objects.size() == 2;
        }
    }

    private static class ReloadWorkbookTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        ReloadWorkbookTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-reload.name");
        }

        public String apply( List objects) {
            // The selection is ignored, and isApplicable always returns true, so this template is
            // offered for any selection, even an empty one.
            return "reloadWorkbook();";
        }

        public boolean isApplicable( List objects) {
            return true;
        }
    }

    private static class PresentationTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        PresentationTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-presentation.name");
        }

        public String apply( List objects) {
            if (objects.isEmpty())
                throw new IllegalArgumentException("Should be at least 1 object");
            StringBuffer sb = new StringBuffer(200);
            sb.append("presentation( ");

            for ( Iterator iter = objects.iterator(); iter.hasNext();) {
                ICanvasObject object = (ICanvasObject) iter.next();
                sb.append(" ").append(object.getUid());
                if (iter.hasNext())
                    sb.append(", 1000,");
            }

            sb.append(");");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            return !objects.isEmpty();
        }
    }

    private static class CheckTemplate implements ScriptTemplateController.ITemplate {
        private final ScriptTemplateController controller;

        CheckTemplate( ScriptTemplateController outer_controller) {
            controller = outer_controller;
        }

        public String getName() {
            return SketchpadResources.getString("controllers.script-template-check.name");
        }

        /**
         * Writes one condition per object, joined by " &&" and a newline, with every later
         * condition indented four spaces. Text input fields are checked against an empty string
         * and every other object against the active sheet.
         */
        public String apply( List objects) {
            StringBuffer sb = new StringBuffer();
            int i = 0;
            sb.append("if( ");

            for ( Iterator iter = objects.iterator(); iter.hasNext();) {
                ICanvasObject object = (ICanvasObject) iter.next();

                // i counts the conditions already written, so only the first one is left
                // unindented.
                if (i != 0)
                    sb.append("    ");

                // Example: a field f then a point p give "if( checkInputField( f, '' ) &&", a
                // newline, then "    check( workbook.activeSheet,p ) ){" followed by the alerts.
                if (object instanceof TextInputField) {
                    sb.append("checkInputField( ").append(object.getUid()).append(", '' )");
                } else {
                    sb.append("check( workbook.activeSheet,").append(object.getUid()).append(" )");
                }

                if (iter.hasNext())
                    sb.append(" &&\n");
                i++;
            }

            // The joined condition is wrapped in an if, with one alert when it holds and another
            // when it does not.
            sb.append(" ){\n\talert('Правильно');\n}else{\n\talert('Ошибка');\n}");
            return sb.toString();
        }

        public boolean isApplicable( List objects) {
            // Each object must be a point, a text input field, a circle, or a line whose variant
            // is SEGMENT or LINE; the first object of any other kind makes the template
            // inapplicable.
            for ( Iterator iter = objects.iterator(); iter.hasNext();) {
                Object object = iter.next();
                if (!(object instanceof IPointObject || object instanceof TextInputField || object instanceof CircleObject)) {
                    if (object instanceof ILineObject) {
                        LineVariant variant = ( (ILineObject) object ).getLineVariant();
                        if (variant.equals(LineVariant.SEGMENT) || variant.equals(LineVariant.LINE))
                            continue;
                    }
                    return false;
                }
            }
            // Reached only when every object passed, so the result now depends on emptiness alone:
            // an empty selection gets no check.
            return !objects.isEmpty();
        }
    }
}
