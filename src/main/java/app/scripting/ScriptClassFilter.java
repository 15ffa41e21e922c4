/*
 * Rhino ClassShutter that decides which Java classes scripts may see: a class name must start with
 * one of the allowed prefixes and with none of the blocked ones.
 */
package app.scripting;

import java.awt.Color;
import java.awt.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ClassShutter;

import rus.sketchpad.control.ActionControllerEvent;
import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.animation.Task;
import rus.sketchpad.model.ICanvasObject;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.TextMode;

public class ScriptClassFilter implements ClassShutter {
    private final static Log log = LogFactory.getLog(ScriptClassFilter.class);

    /**
     * Matching is by startsWith, so package entries end with a dot, and a class-name entry also
     * covers its nested classes, such as Name$Inner.
     */
    private static final String[] ALLOWED_PREFIXES = {
            "java.lang.", "java.math.", "java.text.",
            Color.class.getName(), Font.class.getName(),
            ActionControllerEvent.class.getName(), Task.class.getName(),
            IParametricCurveObject.class.getName(), ICanvasObject.class.getName(),
            Vector2D.class.getName(), Visibility.class.getName(), TextMode.class.getName(),
            LineVariant.class.getName(), LineType.class.getName(), PointType.class.getName(),
            AngleType.class.getName(), EnumType.class.getName(),
    };

    /**
     * Checked only after an allowed match and overriding it: java.lang.Runtime matches the allowed
     * "java.lang." and is then refused; being prefixes, these also catch longer names, so
     * java.lang.ThreadLocal would be refused by the Thread entry alone.
     */
    private static final String[] BLOCKED_PREFIXES = {
            Runtime.class.getName(), Compiler.class.getName(), SecurityManager.class.getName(),
            Process.class.getName(), System.class.getName(), Thread.class.getName(), ThreadDeath.class.getName(),
            ThreadGroup.class.getName(), ThreadLocal.class.getName(),
            "java.lang.reflect.", ClassLoader.class.getName(), "java.lang.invoke.", "java.util.jar.", "java.util.zip.",
            "java.util.prefs.", "java.util.logging.",
            "java.util.ResourceBundle", "java.util.ListResourceBundle", "java.util.Properties", "java.util.Locale",
    };

    public boolean visibleToScripts(String fullClassName) {
        boolean visible = false;
        for (String s : ALLOWED_PREFIXES) {
            if (fullClassName.startsWith(s)) {
                visible = true;
                break;
            }
        }
        if (visible) {
            for (String s : BLOCKED_PREFIXES) {
                if (fullClassName.startsWith(s)) {
                    visible = false;
                    break;
                }
            }
        }
        // Every lookup is logged at info level, visible or not.
        log.info("checked " + fullClassName + " -> " + visible);
        return visible;
    }
}
