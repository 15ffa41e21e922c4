package rus.sketchpad.gui.dialogs.objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rus.sketchpad.gui.components.DialogPageHelper;
import rus.sketchpad.gui.components.ObjectChooserField;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.ILineObject;

/**
 * The "glue" part of a reflection's page: the mirror chooser is offered only the lines that do not
 * depend on the reflection, as the rotation and homothety pages offer their choosers points.
 */
public class ReflectionGlueViewController extends DialogPageHelper {

    private ICanvasObject lastMirror;

    public ReflectionGlueViewController(JComponent view) {
        super(view);
        final ObjectChooserField chooserMirror = (ObjectChooserField) engine.find("mirror");
        lastMirror = chooserMirror.getSelectedObject();
        // A reflection needs its line: choosing the empty entry puts the last line back.
        chooserMirror.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // When no line was ever chosen, the empty choice is accepted and stays.
                if (null == chooserMirror.getSelectedObject() && null != lastMirror) {
                    chooserMirror.setSelectedObject(lastMirror);
                } else {
                    lastMirror = chooserMirror.getSelectedObject();
                }
            }
        });
    }

    @Override
    public Map getAdditionalParameters() {
        // The filter is built around a single canvas object, so editing several objects gives no
        // filter.
        if (!isSingleObjectBeingEdited())
            return Collections.EMPTY_MAP;

        final Map params = new HashMap();
        // The chooser gets it under the key "objectFilter", limited to ILineObject.
        params.put("objectFilter", new StraitRefsObjectsFilter(getCanvasObject(), ILineObject.class));
        return params;
    }
}
