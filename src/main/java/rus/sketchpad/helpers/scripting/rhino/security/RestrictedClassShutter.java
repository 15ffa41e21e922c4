/*
 * Decides which Java classes Rhino scripts may reach by checking a fully qualified class name
 * against two fixed prefix lists. visibleToScripts first requires a match in allowedPrefixes, then
 * withdraws access if the name also matches deniedPrefixes, so a denial always wins over an
 * allowance. Both lists are static, so every instance answers the same way.
 */
package rus.sketchpad.helpers.scripting.rhino.security;

import java.awt.Color;
import java.awt.Font;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ClassShutter;

import rus.sketchpad.helpers.EnumType;
import rus.sketchpad.helpers.animation.Task;
import rus.sketchpad.model.IParametricCurveObject;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;
import rus.sketchpad.model.impl.geom.lines.LineVariant;
import rus.sketchpad.view.AngleType;
import rus.sketchpad.view.LineType;
import rus.sketchpad.view.PointType;
import rus.sketchpad.view.TextMode;

public class RestrictedClassShutter implements ClassShutter 
{
    private static final Log log = LogFactory.getLog(RestrictedClassShutter.class);

    /**
     * Matching is plain startsWith, so an entry built from a class name also admits any longer
     * name beginning with it, such as a nested class after a dollar sign, while entries ending in
     * a dot cover a whole package.
     */
    private static final String[] allowedPrefixes = new String[] {
            // Core
            "java.lang.",
            "java.math.",
            "java.text.",

            // UI-related
            Color.class.getName(),
            Font.class.getName(),

            // Sketchpad-related
            IParametricCurveObject.class.getName(),
            Task.class.getName(),
            Vector2D.class.getName(),
            Visibility.class.getName(),
            TextMode.class.getName(),
            LineVariant.class.getName(),
            LineType.class.getName(),
            PointType.class.getName(),
            AngleType.class.getName(),
            EnumType.class.getName(),
    };

    /**
     * Consulted only for names already allowed, so these entries carve exceptions out of the broad
     * java.lang. allowance.
     */
    private static final String[] deniedPrefixes = new String[] {
            // Core - runtime, security, threads, reflection
            Runtime.class.getName(),
            Compiler.class.getName(),
            SecurityManager.class.getName(),
            Process.class.getName(),
            System.class.getName(),
            Thread.class.getName(),
            ThreadDeath.class.getName(),
            ThreadGroup.class.getName(),
            ThreadLocal.class.getName(),
            "java.lang.reflect.",
            ClassLoader.class.getName(),
            "java.lang.invoke.",

            // IO - Compression
            "java.util.jar.",
            "java.util.zip.",

            // Utils
            "java.util.prefs.",

            // Utils
            "java.util.logging.",
            "java.util.ResourceBundle",
            "java.util.ListResourceBundle",
            "java.util.Properties",
            "java.util.Locale",
    };

    /**
     * Returns true only for a name that matches some allowed prefix and no denied prefix. For
     * example java.lang.Runtime matches java.lang. and then java.lang.Runtime, so it is refused,
     * while java.util.ArrayList matches no allowed prefix and is refused at once. A null name
     * throws NullPointerException at the first startsWith, and an empty name matches no prefix and
     * is refused.
     */
    public boolean visibleToScripts(String className)
    {
        boolean allow = false;
        for(int i = 0; i < allowedPrefixes.length; ++i) {
            if (className.startsWith(allowedPrefixes[i])) {
                allow = true;
                break;
            }
        }

        if (allow) {
            for(int i = 0; i < deniedPrefixes.length; ++i) {
                if (className.startsWith(deniedPrefixes[i])) {
                    allow = false;
                    break;
                }
            }
        }

        return allow;
    }
    
}
