/*
 * Tests the class shutters in two ways: calling visibleToScripts directly with an expected answer,
 * and running a script in a Rhino context bound to the shutter and expecting Rhino to reject it.
 * testClass and testRefused are the shared helpers, and the second test runs both kinds of check
 * against each shutter in its array.
 */
package rus.sketchpad.helpers.scripting.rhino.security;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.AccessibleObject;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;

import app.scripting.ScriptClassFilter;

public class ClassShutterTest extends TestCase
{
    public void testShutter()
    {
        RestrictedClassShutter shutter = new RestrictedClassShutter();

        // Allowed through the java.lang. prefix, since no denied entry is a prefix of
        // java.lang.Runnable.
        testClass(shutter, Runnable.class.getName(), true);

        testClass(shutter, Runtime.class.getName(), false);
        testClass(shutter, Compiler.class.getName(), false);
        testClass(shutter, Process.class.getName(), false);
        testClass(shutter, SecurityManager.class.getName(), false);
        testClass(shutter, System.class.getName(), false);
        testClass(shutter, Thread.class.getName(), false);
        testClass(shutter, ThreadGroup.class.getName(), false);
        testClass(shutter, ThreadDeath.class.getName(), false);
        testClass(shutter, ThreadLocal.class.getName(), false);

        testClass(shutter, AccessibleObject.class.getName(), false);

        // Refused because no java.util package or class is on the allow list.
        testClass(shutter, Vector.class.getName(), false);
        testClass(shutter, Map.class.getName(), false);
        testClass(shutter, ArrayList.class.getName(), false);

        testClass(shutter, Preferences.class.getName(), false);

        testClass(shutter, JarFile.class.getName(), false);
        testClass(shutter, ZipFile.class.getName(), false);

        testClass(shutter, Color.class.getName(), true);
        testClass(shutter, Font.class.getName(), true);
        // Only Color and Font are listed from java.awt, so other classes there are refused.
        testClass(shutter, Dimension.class.getName(), false);
        testClass(shutter, EventQueue.class.getName(), false);
    }

    public void testClassLoadersAndMethodHandlesAreDenied()
    {
        // Both implementations must meet the same expectations, so ClassLoader and
        // java.lang.invoke access are checked on each.
        ClassShutter[] shutters = {new RestrictedClassShutter(), new ScriptClassFilter()};
        for (ClassShutter shutter : shutters) {
            testClass(shutter, ClassLoader.class.getName(), false);
            testClass(shutter, MethodHandles.class.getName(), false);
            testRefused(shutter, "java.lang.invoke.MethodHandles.lookup()");
        }
    }

    /**
     * Passes only if evaluation throws a RhinoException. A normal return reaches fail, whose
     * AssertionFailedError is not caught here, and any other exception type also escapes and fails
     * the test.
     */
    private static void testRefused(ClassShutter shutter, String script)
    {
        Context cx = Context.enter();
        try {
            cx.setClassShutter(shutter);
            cx.evaluateString(cx.initStandardObjects(), script, "<test>", 1, null);
            fail(shutter.getClass().getSimpleName() + " ran: " + script);
        } catch (RhinoException expected) {
        } finally {
            // Pairs with Context.enter so the thread's context is released even when evaluation or
            // fail throws.
            Context.exit();
        }
    }

    /**
     * Asserts the shutter's answer for one class name, with a message naming the class and the
     * expected outcome.
     */
    private static void testClass(ClassShutter shutter, String className, boolean allowed)
    {
        if (allowed) {
            assertTrue(className + " should be allowed", shutter.visibleToScripts(className));
        } else {
            assertFalse(className + " should be denied", shutter.visibleToScripts(className));
        }
    }
}
