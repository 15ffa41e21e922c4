/*
 * Script-template step spec for the showObjects call: the user picks canvas objects for a single
 * argument slot, every step may be skipped, and describeArguments writes the picked uids into the
 * script text.
 */
package rus.sketchpad.control.impl.controllers.templates;

import java.util.Iterator;
import java.util.List;

import filter.ExactTypeFilter;
import filter.Filter;
import rus.sketchpad.control.impl.controllers.CommandStepSpec;
import rus.sketchpad.global.ResourceHelper;
import rus.sketchpad.model.ICanvasObject;

public class ShowObjectsTemplate implements CommandStepSpec
    {
    public String getName()
        {
        return ResourceHelper.getString("controllers.script-template-show.name");
        }

    public String describeArguments(List args)
        {
        StringBuilder script = new StringBuilder(200);
        script.append("showObjects( ");
        // Objects with uids a and b give "showObjects(  a, b);": each uid is preceded by a space,
        // and the comma is added only when another element follows. Elements must be ICanvasObject
        // or the cast throws.
        for (Iterator it = args.iterator(); it.hasNext();)
            {
            ICanvasObject object = (ICanvasObject) it.next();
            script.append(" ").append(object.getUid());

            if (it.hasNext())
                script.append(",");
            }
        script.append(");");

        return script.toString();
        }

    public boolean validateArguments(List args)
        {
        // An empty list fails validation, so no call without uids is accepted.
        return !args.isEmpty();
        }

    public int getArgumentCount()
        {
        return 1;
        }

    public Filter getFilter(int argNumber)
        {
        // Same filter regardless of argNumber, created anew on each call.
        return new ExactTypeFilter(ICanvasObject.class);
        }

    public String getStatusMessage(int argNumber)
        {
        return ResourceHelper.getString("controllers.script-template-show.step1");
        }

    public String getFinalStepMessage()
        {
        return ResourceHelper.getString("controllers.script-template-show.step2");
        }

    public String getCursorType(int argNumber)
        {
        return "cursors.script.show-objects.step1";
        }


    public String getFinalCursorType()
        {
        return "cursors.script.show-objects.step2";
        }

    public boolean isStepSkippable(int forStep)
        {
        return true;
        }
    }
