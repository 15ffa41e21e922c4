/*
 * Runs scripts through a sheet's scripting context against the fixture construction and checks
 * their effects on the model. Each test gets a fresh ProgramFixture and its built construction,
 * and the scripts name objects by splicing their uids into the source text. The tests cover the
 * global helper functions, a function that takes plain vectors as vertices, a listener that
 * unregisters itself during dispatch, and the ScriptException raised for syntax, name and method
 * errors.
 */
package rus.sketchpad.helpers.scripting.rhino;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import rus.sketchpad.global.ProgramFixture;
import rus.sketchpad.helpers.scripting.ScriptException;
import rus.sketchpad.helpers.scripting.ScriptSource;
import rus.sketchpad.helpers.scripting.ScriptingContext;
import rus.sketchpad.model.Vector2D;
import rus.sketchpad.model.Visibility;

/** Job: scripts run over a sheet, with the global script (/resources/global.js) of the "scripting-context" bean. */
public class SheetScriptingTest {
    private ProgramFixture program;
    private ProgramFixture.Construction c;
    private ScriptingContext sheetScripting;

    @Before
    public void start() throws Exception {
        program = new ProgramFixture();
        c = program.build();
        sheetScripting = program.sheet().getScriptingContext();
    }

    @Test
    public void scriptHidesAndMovesObjectsWithTheGlobalFunctions() throws Exception {
        // The same global script must define movePointTo, so the sheet script below can call it.
        RhinoScript global = (RhinoScript) program.initializer.getBean("scripting-context");
        assertEquals("function", global.evaluate(ScriptSource.ofScript("typeof movePointTo")));
        // Hides b, moves a onto b, then returns the number of sheet objects as the script's value.
        Object objects = sheetScripting.evaluate(ScriptSource.ofScript(
                "hideObjects(" + c.b.getUid() + "); movePointTo(" + c.a.getUid() + ", " + c.b.getUid() + "); Sheet.objects().length"));
        // Hiding an object does not remove it, so the count stays at the construction's 4 objects.
        assertEquals(4, ((Number) objects).intValue());
        assertEquals(Visibility.HIDDEN, c.b.getVisibility());
        // a now sits at b's position, (4, 5).
        assertEquals(new Vector2D(4, 5), c.a.getVector());
        // The circle is centred at a and passes through b, so with a moved onto b its radius
        // becomes 0.
        assertEquals(0.0, c.circle.getRadius(), 1e-9);
    }

    @Test
    public void curveIndexTakesPlainVectorsAsVertices() throws Exception {
        Object index = sheetScripting.evaluate(ScriptSource.ofScript(
                "curveIndex(" + c.a.getUid() + ", new Vector2D(0, 0), new Vector2D(3, 0), new Vector2D(3, 3), new Vector2D(0, 3))"));
        // a at (1, 1) lies inside the square from (0, 0) to (3, 3); only the absolute value is
        // checked, so the sign of the result does not matter.
        assertEquals(1, Math.abs(((Number) index).intValue()));
    }

    @Test
    public void oneShotListenerRemovesItselfDuringDispatch() throws Exception {
        String a = c.a.getUid();
        // The listener counts its calls and removes itself from a's 'action' listeners on its
        // first call.
        sheetScripting.evaluate(ScriptSource.ofScript("var shots = 0; var once = function(e) { shots++; "
                + a + ".removeEventListener('action', once); }; " + a + ".addEventListener('action', once);"));
        c.a.getEventTarget().fireAction();
        // The second fire must no longer reach the removed listener.
        c.a.getEventTarget().fireAction();
        assertEquals(1, ((Number) sheetScripting.evaluate(ScriptSource.ofScript("shots"))).intValue());
    }

    @Test
    public void faultyScriptsRaiseScriptException() {
        // One syntax error, one unknown name, and one unknown method on an existing object.
        String[] faulty = {"var x = ;", "nosuch.move(1)", c.a.getUid() + ".noSuchMethod()"};
        for (String script : faulty) {
            try {
                sheetScripting.evaluate(ScriptSource.ofScript(script));
                fail("ran: " + script);
            } catch (ScriptException expected) {
            }
        }
        // None of the failed scripts may have moved a from its starting point (1, 1).
        assertEquals(new Vector2D(1, 1), c.a.getVector());
    }
}
